/*
 * Helpers for the browser screen: they pick the prompt text for a page's camera or microphone
 * request, turn a file input's accept list into MIME types for the system picker, show an
 * allow-or-deny dialog for a site, and hand a link to the share sheet or another browser. The
 * share and open helpers return null on success or a translated error message for the caller to
 * show, so a missing target app never throws past them.
 */
package com.pelberio.mika.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.browser.ChooserMimeTypes
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.components.MikaDialog
import com.pelberio.mika.ui.theme.MikaType

// 按网页请求的资源（相机/麦克风）给出权限说明文字
internal fun mediaPermissionText(resources: Array<out String>): String = when {
    // The combined case must come first, because the video-only branch below would also match a
    // request for both.
    resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
        resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ->
        tr(R.string.browser_permission_camera_mic)
    // Any request without video ends in the microphone text, even one that names neither resource.
    resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ->
        tr(R.string.browser_permission_camera)
    else -> tr(R.string.browser_permission_microphone)
}

// 网页 input[type=file] 选文件：把 <input accept="..."> 映射成系统选择器的 MIME 类型。
internal fun chooserMimeTypes(params: WebChromeClient.FileChooserParams): Array<String> =
    ChooserMimeTypes.of(params.acceptTypes.toList()) { ext ->
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }.toTypedArray()

// —— 站点权限对话框 ——
@Composable
internal fun WebPermissionDialog(
    site: String,
    what: String,
    onAllow: () -> Unit,
    onDeny: () -> Unit,
) {
    // Dismissing the dialog with back or an outside tap calls onDeny, so an unanswered prompt
    // counts as a refusal.
    MikaDialog(
        onDismissRequest = onDeny,
        title = {
            Text(site)
        },
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(tr(R.string.browser_permission_ask))
                Text(what, style = MikaType.bodyStrong)
            }
        },
        confirm = {
            TextButton(onClick = onAllow) { Text(tr(R.string.decision_allow)) }
        },
        dismiss = {
            TextButton(onClick = onDeny) { Text(tr(R.string.decision_deny)) }
        },
    )
}

// 走系统分享面板。返回 null 即成功，否则是错误提示。
internal fun share(context: Context, url: String, title: String): String? {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, url)
    // Subject and title are set only for a non-blank title, so no empty heading reaches the
    // receiving app.
    if (title.isNotBlank()) {
        send.putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TITLE, title)
    }
    return try {
        // Wrapping in createChooser with a null title always shows the picker instead of a
        // remembered default app.
        context.startActivity(Intent.createChooser(send, null))
        null
    } catch (_: ActivityNotFoundException) {
        tr(R.string.browser_no_share_app)
    }
}

// 用外部浏览器打开此链接。返回 null 即成功，否则是错误提示。
internal fun openOutside(context: Context, url: String): String? = try {
    // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a browser.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE),
    )
    null
} catch (_: ActivityNotFoundException) {
    tr(R.string.browser_no_other_browser)
}
