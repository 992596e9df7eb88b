/*
 * Helpers that link the browser screen's Compose state holders to UserBrowser. They read State and
 * MutableState values, open and close sheets, and turn Android permission-prompt and file-picker
 * results into answers for the page's pending requests. A page request goes through two steps.
 * First a request function checks which system permissions are missing: it either answers the page
 * at once or stores the request id in a MutableState and launches a system prompt. Later the
 * matching answer function reads that id, clears it and replies to the browser. The stored media
 * and location ids act as one shared lock, so each answer function must clear its id before a new
 * prompt can start.
 */
package com.pelberio.mika.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.pelberio.mika.R
import com.pelberio.mika.browser.BrowserPage
import com.pelberio.mika.browser.BrowserPermissionRequests
import com.pelberio.mika.browser.BrowserTab
import com.pelberio.mika.browser.FavoriteEdits
import com.pelberio.mika.browser.FilePickRequest
import com.pelberio.mika.browser.FindState
import com.pelberio.mika.browser.FullscreenVideo
import com.pelberio.mika.browser.PageBookmark
import com.pelberio.mika.browser.RecentItem
import com.pelberio.mika.browser.RecentPage
import com.pelberio.mika.browser.SearchEngineChoices
import com.pelberio.mika.browser.SiteFace
import com.pelberio.mika.browser.SiteLook
import com.pelberio.mika.browser.SiteLooks
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.web.SiteEntry
import com.pelberio.mika.core.uistate.PageDialog
import com.pelberio.mika.i18n.tr

/**
 * Both fine and coarse location are requested, but locationGrantAnswer accepts any single grant,
 * so coarse alone is enough to allow geolocation.
 */
private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
)

private fun readFilePickerId(filePickerId: MutableState<String?>): String? = filePickerId.value
private fun writeFilePickerId(filePickerId: MutableState<String?>, value: String?) { filePickerId.value = value }
/**
 * Answers the pending file chooser with the one picked Uri, or with null when no Uri came back.
 * The id is cleared before answering, so a second result for the same pick finds no id and does
 * nothing.
 */
private fun fileChooserAnswerFromUri(
    browser: UserBrowser,
    filePickerId: MutableState<String?>,
    uri: Uri?,
) {
    val pickId = readFilePickerId(filePickerId)
    writeFilePickerId(filePickerId, null)
    if (pickId != null) {
        browser.answerFileChooser(pickId, uri?.let { listOf(it) })
    }
}
/**
 * Multi-select variant: the list goes through unchanged, so an empty selection is sent as an empty
 * list rather than as null.
 */
private fun fileChooserAnswerFromList(
    browser: UserBrowser,
    filePickerId: MutableState<String?>,
    uris: List<Uri>,
) {
    val pickId = readFilePickerId(filePickerId)
    writeFilePickerId(filePickerId, null)
    if (pickId != null) {
        browser.answerFileChooser(pickId, uris)
    }
}

private fun readMediaPermissionId(mediaPermissionId: MutableState<String?>): String? = mediaPermissionId.value
private fun writeMediaPermissionId(mediaPermissionId: MutableState<String?>, value: String?) { mediaPermissionId.value = value }
private fun readLocationPermissionId(locationPermissionId: MutableState<String?>): String? = locationPermissionId.value
private fun writeLocationPermissionId(locationPermissionId: MutableState<String?>, value: String?) { locationPermissionId.value = value }
/**
 * The page is granted only when the result map is non-empty and every entry is true. For example,
 * {RECORD_AUDIO=true, CAMERA=false} denies the whole request, and an empty map also denies it.
 */
private fun mediaGrantAnswer(
    browser: UserBrowser,
    mediaPermissionId: MutableState<String?>,
    grantedMap: Map<String, Boolean>,
) {
    val id = readMediaPermissionId(mediaPermissionId)
    // Clearing the id frees the prompt lock that mediaPermissionRequest and
    // locationPermissionRequest check before they launch a new prompt.
    writeMediaPermissionId(mediaPermissionId, null)
    if (id != null) browser.answerPagePermission(id, grantedMap.isNotEmpty() && grantedMap.values.all { it })
}
/**
 * Location is lenient: {FINE=false, COARSE=true} grants geolocation. An empty map gives false,
 * because any on an empty collection is false.
 */
private fun locationGrantAnswer(
    browser: UserBrowser,
    locationPermissionId: MutableState<String?>,
    grantedMap: Map<String, Boolean>,
) {
    val id = readLocationPermissionId(locationPermissionId)
    writeLocationPermissionId(locationPermissionId, null)
    if (id != null) browser.answerGeolocation(id, grantedMap.values.any { it })
}
private fun pageOf(page: State<BrowserPage>): BrowserPage = page.value
private fun dialogOf(dialog: State<PageDialog>): PageDialog = dialog.value
private fun noticeOf(notice: State<String?>): String? = notice.value
private fun filePickOf(filePick: State<FilePickRequest?>): FilePickRequest? = filePick.value
private fun pagePermissionOf(pagePermission: State<BrowserPermissionRequests.Pending<PermissionRequest>?>): BrowserPermissionRequests.Pending<PermissionRequest>? = pagePermission.value
private fun geoPermissionOf(geoPermission: State<BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>?>): BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>? = geoPermission.value
private fun registryOf(registry: State<List<SiteEntry>>): List<SiteEntry> = registry.value
private fun recentPagesOf(recentPages: State<List<RecentPage>>): List<RecentPage> = recentPages.value
private fun editsOf(edits: State<FavoriteEdits?>): FavoriteEdits? = edits.value
private fun bookmarksOf(bookmarks: State<List<PageBookmark>>): List<PageBookmark> = bookmarks.value
private fun looksOf(looks: State<Map<String, SiteLook>>): Map<String, SiteLook> = looks.value
private fun tabsOf(tabs: State<List<BrowserTab>>): List<BrowserTab> = tabs.value
private fun findOf(find: State<FindState?>): FindState? = find.value
private fun fullscreenOf(fullscreen: State<FullscreenVideo?>): FullscreenVideo? = fullscreen.value
private fun searchEnginesOf(searchEngines: State<SearchEngineChoices>): SearchEngineChoices = searchEngines.value
/**
 * The read/write pairs below get and set the open flag of each sheet or dialog, so handlers can
 * close a sheet before they act.
 */
private fun readMoreOpen(moreOpen: MutableState<Boolean>): Boolean = moreOpen.value
private fun writeMoreOpen(moreOpen: MutableState<Boolean>, value: Boolean) { moreOpen.value = value }
private fun readBookmarksOpen(bookmarksOpen: MutableState<Boolean>): Boolean = bookmarksOpen.value
private fun writeBookmarksOpen(bookmarksOpen: MutableState<Boolean>, value: Boolean) { bookmarksOpen.value = value }
private fun readDownloadsOpen(downloadsOpen: MutableState<Boolean>): Boolean = downloadsOpen.value
private fun writeDownloadsOpen(downloadsOpen: MutableState<Boolean>, value: Boolean) { downloadsOpen.value = value }
private fun readMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value
private fun writeMenuOpen(menuOpen: MutableState<Boolean>, value: Boolean) { menuOpen.value = value }
private fun readTabsOpen(tabsOpen: MutableState<Boolean>): Boolean = tabsOpen.value
private fun writeTabsOpen(tabsOpen: MutableState<Boolean>, value: Boolean) { tabsOpen.value = value }
private fun readHistoryOpen(historyOpen: MutableState<Boolean>): Boolean = historyOpen.value
private fun writeHistoryOpen(historyOpen: MutableState<Boolean>, value: Boolean) { historyOpen.value = value }
private fun readClearOpen(clearOpen: MutableState<Boolean>): Boolean = clearOpen.value
private fun writeClearOpen(clearOpen: MutableState<Boolean>, value: Boolean) { clearOpen.value = value }
/**
 * Passes the host, the current per-site look map and the face browserFace builds from
 * browser.looks to SiteLooks.faceOf, which decides the result.
 */
private fun faceForHost(browser: UserBrowser, looks: State<Map<String, SiteLook>>, host: String): SiteFace =
    SiteLooks.faceOf(host, looksOf(looks), browserFace(browser.looks))
/**
 * Closes the bookmarks sheet before navigating. A non-null String returned by open is shown as a
 * toast.
 */
private fun bookmarkOpened(
    browser: UserBrowser,
    toast: (String) -> Unit,
    bookmarksOpen: MutableState<Boolean>,
    bookmark: PageBookmark,
) {
    writeBookmarksOpen(bookmarksOpen, false)
    browser.open(bookmark.url)?.let(toast)
}
// Only one system permission prompt at a time; a request that is no longer pending is ignored.
private fun mediaPermissionRequest(
    browser: UserBrowser,
    req: BrowserPermissionRequests.Pending<PermissionRequest>,
    askMediaPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mediaPermissionId: MutableState<String?>,
    locationPermissionId: MutableState<String?>,
    context: Context,
) {
    if (readMediaPermissionId(mediaPermissionId) != null || readLocationPermissionId(locationPermissionId) != null) return
    // Compares the id with the browser's current page permission, so a request that was answered
    // or replaced while this call waited is dropped.
    if (browser.pagePermission.value?.id != req.id) return
    // Only Android permissions not yet held are asked for. For example, an audio-and-video request
    // with RECORD_AUDIO already granted launches a prompt for CAMERA alone.
    val missing = mediaAndroidPermissions(req.value.resources).filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    // With nothing missing the page is granted at once and no id is stored. A request with neither
    // capture resource maps to no Android permissions, so it is always granted here.
    if (missing.isEmpty()) browser.answerPagePermission(req.id, true)
    else {
        // The id is written before launch so that mediaGrantAnswer can find it when the prompt
        // result arrives.
        writeMediaPermissionId(mediaPermissionId, req.id)
        askMediaPermissions.launch(missing.toTypedArray())
    }
}
/**
 * Denying sends false straight to the browser without touching the stored ids, because no system
 * prompt is involved.
 */
private fun denyPagePermission(
    browser: UserBrowser,
    req: BrowserPermissionRequests.Pending<PermissionRequest>,
) {
    browser.answerPagePermission(req.id, false)
}
/**
 * Uses the same lock as the media path, so a location request is ignored while either prompt is
 * open.
 */
private fun locationPermissionRequest(
    browser: UserBrowser,
    req: BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>,
    askLocationPermission: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    mediaPermissionId: MutableState<String?>,
    locationPermissionId: MutableState<String?>,
    context: Context,
) {
    if (readMediaPermissionId(mediaPermissionId) != null || readLocationPermissionId(locationPermissionId) != null) return
    // Drops a request whose id no longer matches the browser's current geolocation request.
    if (browser.geoPermission.value?.id != req.id) return
    val missing = LOCATION_PERMISSIONS.filter {
        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
    }
    // When fine and coarse are both already held, geolocation is granted without a prompt.
    if (missing.isEmpty()) browser.answerGeolocation(req.id, true)
    else {
        // The stored id is what locationGrantAnswer later reads, clears and answers.
        writeLocationPermissionId(locationPermissionId, req.id)
        askLocationPermission.launch(missing.toTypedArray())
    }
}
/**
 * Answers the geolocation request with false directly; the stored prompt ids stay as they are.
 */
private fun denyGeolocation(
    browser: UserBrowser,
    req: BrowserPermissionRequests.Pending<GeolocationPermissions.Callback>,
) {
    browser.answerGeolocation(req.id, false)
}
/**
 * Closes the tabs sheet, then switches to the tab with the given id.
 */
private fun selectTabFromSheet(
    browser: UserBrowser,
    tabsOpen: MutableState<Boolean>,
    id: String,
) {
    writeTabsOpen(tabsOpen, false)
    browser.selectTab(id)
}
/**
 * Closes the tabs sheet before the browser creates a new tab.
 */
private fun newTabFromSheet(
    browser: UserBrowser,
    tabsOpen: MutableState<Boolean>,
) {
    writeTabsOpen(tabsOpen, false)
    browser.newTab()
}
/**
 * Same flow as bookmarkOpened, but for a history entry: the history sheet closes first, and any
 * String returned by open becomes a toast.
 */
private fun historyOpened(
    browser: UserBrowser,
    toast: (String) -> Unit,
    historyOpen: MutableState<Boolean>,
    r: RecentItem,
) {
    writeHistoryOpen(historyOpen, false)
    browser.open(r.url)?.let(toast)
}
/**
 * The three flags are passed straight to clearBrowsingData. After that call returns, the dialog
 * closes and the confirmation toast is shown.
 */
private fun clearDataConfirmed(
    browser: UserBrowser,
    toast: (String) -> Unit,
    clearOpen: MutableState<Boolean>,
    history: Boolean,
    siteData: Boolean,
    cache: Boolean,
) {
    browser.clearBrowsingData(history, siteData, cache)
    writeClearOpen(clearOpen, false)
    toast(tr(R.string.browser_data_cleared))
}
/**
 * Maps WebView capture resources to Android permissions: audio capture needs RECORD_AUDIO and
 * video capture needs CAMERA. Any other resource adds nothing, so the result may be empty.
 */
private fun mediaAndroidPermissions(resources: Array<String>): List<String> = buildList {
    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources) add(Manifest.permission.RECORD_AUDIO)
    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources) add(Manifest.permission.CAMERA)
}
