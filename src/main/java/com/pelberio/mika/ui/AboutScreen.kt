/*
 * Renders the About page: a hero with the app's identity and version, a card for update checks and
 * auto-update, rows that open bottom sheets, and a data note. AboutScreen keeps two pieces of
 * local state. The first is which sheet is open, held in one saveable value, so only one sheet
 * shows at a time. The second is the manual-check round it is waiting on. A tap records the
 * current round and calls onCheck, and when UpdateState reports a later round the effect either
 * opens the update sheet or shows a toast. Every sheet is drawn through AboutSheetFrame, and links
 * leave through onOpenUrl, with sheet links closing their sheet first.
 */
package com.pelberio.mika.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.about.CheckStatus
import com.pelberio.mika.about.QrImage
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.ui.components.ButtonKind
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageScaffold
import com.pelberio.mika.ui.components.RowValue
import com.pelberio.mika.ui.components.ValueTone
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * All data and actions arrive as parameters, and only sheet and waitingForRound are local.
 * diagnostics is a producer rather than a string and is handed on unevaluated. autoUpdate is not
 * mirrored locally, so the switch only moves once the caller passes a new value.
 */
@Composable
fun AboutScreen(
    versionName: String,
    build: String,
    beta: Boolean,
    update: UpdateState,
    issueUrl: String,
    onCheck: () -> Unit,
    onOpenUrl: (String) -> Unit,
    onSaveQr: () -> Boolean,
    onOpenLicense: () -> Unit,
    onBack: () -> Unit,
    diagnostics: () -> String = { "" },
    autoUpdate: Boolean = false,
    onAutoUpdate: (Boolean) -> Unit = {},
) {
    val c = MikaTheme.colors
    // null means no sheet is open. rememberSaveable keeps the open sheet across recreation, where
    // plain remember would reset it.
    var sheet by rememberSaveable { mutableStateOf<AboutSheet?>(null) }
    // -1 means no manual check is pending. Any value of 0 or more is the manualRounds count
    // captured when the user started a check. Because this uses plain remember, it falls back to
    // -1 if the composition is recreated, and the pending result then produces no toast.
    var waitingForRound by remember { mutableIntStateOf(-1) }
    val ctx = LocalContext.current

    // 手动检查有了新一轮结果后：有新版弹更新浮层，否则 Toast 告知结果。
    LaunchedEffect(update.manualRounds) {
        // Example: manualRounds is 3 and the user taps, so waitingForRound becomes 3. When the
        // check finishes and manualRounds becomes 4, 4 > 3, so the result is reported once and the
        // wait is cleared. Round changes seen while waitingForRound is -1 are ignored.
        if (waitingForRound >= 0 && update.manualRounds > waitingForRound) {
            waitingForRound = -1
            // A known release wins over status, so the offline toast appears only when no update
            // is available and the check failed.
            when {
                update.update != null -> sheet = AboutSheet.Update
                update.status == CheckStatus.Failed ->
                    Toast.makeText(ctx, AboutCopy.OFFLINE_TOAST, Toast.LENGTH_SHORT).show()

                else -> Toast.makeText(ctx, AboutCopy.UP_TO_DATE_TOAST, Toast.LENGTH_SHORT).show()
            }
        }
    }
    // 保存二维码并 Toast 结果的闭包按 (ctx, onSaveQr) 记住。
    val saveQr = remember(ctx, onSaveQr) {
        {
            // onSaveQr reports success as a Boolean. Both the save button and the long press in
            // GroupSheet go through this closure, so every save attempt shows exactly one toast.
            val ok = onSaveQr()
            Toast.makeText(
                ctx,
                if (ok) AboutCopy.QR_SAVED else AboutCopy.QR_SAVE_FAILED,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    // While automatic updates are on, the release the check found is downloaded in the background.
    LaunchedEffect(autoUpdate, update.update) {
        if (autoUpdate) (ctx.applicationContext as? MikaApp)?.automaticUpdates?.offer(update.update)
    }

    PageScaffold(title = AboutCopy.TITLE, onBack = onBack) {
        // Hero only displays the three values it is given.
        Hero(versionName, build, beta)

        // 检查更新：检查中 spinner、有新版 dot；已有新版时直接打开更新浮层。
        GroupCard {
            // The baseline is recorded before onCheck, so the round that onCheck produces is
            // strictly greater than it even if the state updates at once.
            val onUpdateNow = {
                waitingForRound = update.manualRounds
                onCheck()
            }
            // When a newer release is already known, tapping reopens its sheet without checking
            // again; otherwise it starts a manual check. The trailing spinner, dot or text is
            // derived from status and release by AboutCopy.checkValue.
            ListRow(
                icon = MikaIcons.refresh,
                title = AboutCopy.UPDATE_CHECK,
                first = true,
                onClick = {
                    if (update.update != null) {
                        sheet = AboutSheet.Update
                    } else {
                        onUpdateNow()
                    }
                },
                trailing = { TrailingValue(AboutCopy.checkValue(update.status, update.update)) },
            )
            // Tapping the row sends the negated current value, and the switch sends its own new
            // value; both go to onAutoUpdate, and neither changes anything locally.
            ListRow(
                icon = MikaIcons.refresh,
                title = AboutCopy.AUTO_UPDATE,
                sub = AboutCopy.AUTO_UPDATE_SUB,
                first = false,
                onClick = { onAutoUpdate(!autoUpdate) },
                trailing = { Switch(checked = autoUpdate, onCheckedChange = onAutoUpdate) },
            )
        }
        GroupCard {
            ListRow(
                icon = MikaIcons.list,
                title = AboutCopy.CHANGELOG,
                first = true,
                onClick = { sheet = AboutSheet.Changelog },
            )
            ListRow(
                icon = MikaIcons.code,
                title = AboutCopy.FEEDBACK,
                first = false,
                onClick = { sheet = AboutSheet.Feedback },
            )
            ListRow(
                icon = MikaIcons.comment,
                title = AboutCopy.GROUP_SHEET_TITLE,
                first = false,
                onClick = { sheet = AboutSheet.Group },
            )
            // Positional call that relies on ListRow's default for first. The trailing mark shows
            // that the row leaves the app.
            ListRow(MikaIcons.list, AboutCopy.ITEM_LOG, onClick = { onOpenUrl("https://mika.example/releases") }, trailing = { ExternalMark() })
            ListRow(MikaIcons.doc, AboutCopy.LICENSE_TITLE, onClick = onOpenLicense)
        }

        // 数据说明条：盾牌图标 + 一行说明。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 2.dp)
                .background(c.okSoft, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon is decorative, with a null description, because the text beside it carries
            // the meaning.
            Icon(
                MikaIcons.shield,
                contentDescription = null,
                modifier = Modifier.padding(top = 1.dp).size(18.dp),
                tint = c.ok,
            )
            Text(
                AboutCopy.DATA_NOTE,
                color = c.ink2,
                style = MikaType.caption,
            )
        }
    }

    // Clearing sheet removes the ModalBottomSheet from composition on the next recomposition.
    val closeSheet = { sheet = null }
    when (sheet) {
        null -> Unit
        // The sheet is drawn only while a release exists. If update.update is null, sheet still
        // holds Update but nothing is shown. The remembered wrapper closes the sheet before
        // handing the URL to onOpenUrl.
        AboutSheet.Update -> { val r = update.update; if (r != null) UpdateSheet(r, versionName, beta, remember(closeSheet, onOpenUrl) { { u: String -> closeSheet(); onOpenUrl(u) } }, closeSheet) }
        // update.latest may be null, and ChangelogSheet handles that case. Its view-all action
        // closes the sheet, then opens the releases page.
        AboutSheet.Changelog -> ChangelogSheet(update.latest, remember(closeSheet, onOpenUrl) { { closeSheet(); onOpenUrl("https://mika.example/releases") } }, closeSheet)
        // The diagnostics option switches sheet straight to Diagnostics, so the feedback sheet is
        // replaced rather than stacked.
        AboutSheet.Feedback -> FeedbackSheet(
            remember(closeSheet, onOpenUrl, issueUrl) { { closeSheet(); onOpenUrl(issueUrl) } },
            { sheet = AboutSheet.Diagnostics },
            closeSheet,
        )
        AboutSheet.Group -> GroupSheet(saveQr, closeSheet)
        AboutSheet.Diagnostics -> DiagnosticsSheet(diagnostics, closeSheet)
    }
}

/**
 * 顶部 hero：图标 · 应用名 · 一行标语 · `版本 · 构建` 单行；beta 构建在版本号后附一枚 `Beta` 胶囊。
 */
@Composable
private fun Hero(
    versionName: String,
    build: String,
    beta: Boolean,
) {
    val c = MikaTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(R.drawable.applymia_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.size(72.dp).clip(RoundedCornerShape(20.dp)),
        )
        Text(
            stringResource(R.string.app_name),
            modifier = Modifier.padding(top = 12.dp),
            color = c.ink,
            style = MikaType.title,
            fontWeight = FontWeight.Bold,
        )
        Text(
            AboutCopy.TAGLINE,
            modifier = Modifier.padding(top = 4.dp),
            color = c.ink2,
            style = MikaType.caption,
            textAlign = TextAlign.Center,
        )
        // The test tag covers the whole version line, beta chip included.
        Row(
            modifier = Modifier.padding(top = 10.dp).testTag("about-version"),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                AboutCopy.version(versionName),
                style = MikaType.hint,
                color = c.ink3,
            )
            // The chip sits between the version and the build label, so a beta build reads as
            // version, Beta, then the build.
            if (beta) {
                Text(
                    "Beta",
                    modifier = Modifier
                        .background(c.accentSoft, RoundedCornerShape(7.dp))
                        .padding(horizontal = 7.dp, vertical = 1.dp),
                    style = MikaType.hint,
                    color = c.accent,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Text(
                "· ${AboutCopy.buildLabel(build)}",
                style = MikaType.hint,
                color = c.ink3,
            )
        }
    }
}

/**
 * 检查更新的尾值：检查中显示 spinner；否则按需前置红点，再显示文字
 * （highlight → 链接色，普通 → 灰值）。
 */
@Composable
fun TrailingValue(v: AboutCopy.CheckValue) {
    // The early return means a spinner is never shown together with the dot or the text.
    if (v.spinner) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp).testTag("update-spinner"),
            color = MikaTheme.colors.accent,
            strokeWidth = 2.dp,
        )
        return
    }
    if (v.dot) UpdateDot()
    // A null text draws nothing further, leaving only the dot if dot is set.
    v.text?.let { RowValue(it, if (v.highlight) ValueTone.Link else ValueTone.Plain) }
}

/** 有新版时的红点。 */
@Composable
fun UpdateDot(modifier: Modifier = Modifier) {
    Box(modifier.size(8.dp).background(MikaTheme.colors.bad, CircleShape).testTag("update-dot"))
}

/** 条目尾的外链图标。 */
@Composable
private fun ExternalMark() {
    Icon(MikaIcons.external, contentDescription = null, modifier = Modifier.size(15.dp), tint = MikaTheme.colors.ink3)
}

/** 各浮层共用骨架：标题 + 可选副标题 + 传入的内容，整体可滚动。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AboutSheetFrame(
    title: String,
    sub: String?,
    tag: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = MikaTheme.colors
    // skipPartiallyExpanded makes the sheet open straight to full height with no half-height stop.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = state,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = c.surface,
    ) {
        // verticalScroll comes before the navigation-bar inset and the padding, so both sit inside
        // the scrolled content and the last item clears the bar at the end of a scroll.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 16.dp)
                .testTag(tag),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MikaType.title, color = c.ink)
            if (sub != null) {
                Text(
                    sub,
                    modifier = Modifier.padding(top = 2.dp),
                    style = MikaType.caption,
                    color = c.ink3,
                )
            }
            // content runs in this column's ColumnScope after the title, so callers add their own
            // top spacing, as NotesBox and the buttons do.
            content()
        }
    }
}

/** 浮层内的发版说明盒——更新弹窗和更新日志弹窗同一块；高度至多 280dp，超出可滚动。 */
@Composable
private fun NotesBox(notes: String) {
    val c = MikaTheme.colors
    // heightIn is applied before background, so the fill never grows past 280dp. verticalScroll
    // comes before the inner padding, so that padding scrolls with the Markdown.
    Box(
        Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .heightIn(max = 280.dp)
            .background(c.fill, RoundedCornerShape(12.dp))
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        MarkdownText(notes, style = MikaType.caption.copy(color = c.ink2))
    }
}

/**
 * 发现新版弹窗：版本号在标题、当前版本与日期在副标题，下方是发版说明。
 *
 * 有 apk 直链时直接给下载控件；没有时回落到打开发版页面。
 */
@Composable
fun UpdateSheet(
    r: ReleaseInfo,
    current: String,
    beta: Boolean,
    onOpenUrl: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    AboutSheetFrame(
        title = AboutCopy.updateTitle(r.version),
        sub = AboutCopy.updateSub(current, beta, r.date),
        tag = "update-sheet",
        onDismiss = onDismiss,
    ) {
        // Blank or whitespace-only notes omit the box entirely.
        if (r.notes.isNotBlank()) NotesBox(r.notes)
        // UpdateDownloadControls receives the whole release. The fallback opens pageUrl through
        // onOpenUrl, which in AboutScreen closes the sheet first.
        if (r.apkUrl != null) UpdateDownloadControls(r) else {
            // 无 apk 直链：打开发版页面。
            MikaButton(AboutCopy.UPDATE_DOWNLOAD, onClick = { onOpenUrl(r.pageUrl) }, modifier = Modifier.fillMaxWidth().padding(top = 14.dp))
        }
        // clip comes before clickable, so the press ripple follows the rounded corners. This
        // action only dismisses the sheet.
        Text(
            AboutCopy.UPDATE_LATER,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onDismiss)
                .padding(vertical = 10.dp),
            style = MikaType.caption,
            color = MikaTheme.colors.ink3,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows the latest release's version, optional date and notes, or a placeholder when none is
 * known. The view-all button appears in both cases.
 */
@Composable
private fun ChangelogSheet(
    latest: ReleaseInfo?,
    onOpenAll: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = MikaTheme.colors
    AboutSheetFrame(title = AboutCopy.CHANGELOG, sub = null, tag = "changelog-sheet", onDismiss = onDismiss) {
        if (latest == null) {
            // 尚无发版信息：给出提示而非空白。
            Text(
                AboutCopy.CHANGELOG_EMPTY,
                modifier = Modifier.padding(top = 10.dp),
                style = MikaType.caption,
                color = c.ink3,
            )
        } else {
            // Example: version "1.2" with date d gives the heading "1.2 · d". A null date leaves
            // just "1.2".
            val byLine = latest.date?.let { " · $it" }.orEmpty()
            Text(
                "${latest.version}$byLine",
                modifier = Modifier.padding(top = 10.dp),
                style = MikaType.label,
                color = c.ink,
            )
            if (latest.notes.isNotBlank()) NotesBox(latest.notes)
        }
        MikaButton(AboutCopy.CHANGELOG_ALL, onClick = onOpenAll, modifier = Modifier.fillMaxWidth().padding(top = 14.dp), kind = ButtonKind.Tonal)
    }
}

/**
 * 反馈渠道二选一：去 GitHub 提 issue，或查看诊断信息。
 */
@Composable
private fun FeedbackSheet(
    onGitHub: () -> Unit,
    onDiagnostics: () -> Unit,
    onDismiss: () -> Unit,
) {
    AboutSheetFrame(title = AboutCopy.FEEDBACK, sub = AboutCopy.FEEDBACK_SHEET_SUB, tag = "feedback-sheet", onDismiss = onDismiss) {
        // The two options are stacked in a column, with the first flagged via first = true.
        Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            FeedbackOption(MikaIcons.code, AboutCopy.FEEDBACK_GITHUB, AboutCopy.FEEDBACK_GITHUB_SUB, first = true, onClick = onGitHub)
            FeedbackOption(MikaIcons.copy, AboutCopy.DIAGNOSTICS, AboutCopy.DIAGNOSTICS_SUB, first = false, onClick = onDiagnostics)
        }
    }
}

/** 反馈渠道单条——带测试标记的 [ListRow]。 */
@Composable
private fun FeedbackOption(
    icon: ImageVector,
    title: String,
    sub: String,
    first: Boolean,
    onClick: () -> Unit,
) {
    // The Box exists only to carry the test tag around the ListRow.
    Box(modifier = Modifier.testTag("feedback-option"), contentAlignment = Alignment.TopStart) {
        ListRow(icon = icon, title = title, sub = sub, first = first, onClick = onClick)
    }
}

/**
 * Shows the group QR code sized from the screen height, with two ways to save it.
 */
@Composable
fun GroupSheet(
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    val c = MikaTheme.colors
    // 二维码高度取屏高的 34%，至多 280dp。
    val natH = (LocalConfiguration.current.screenHeightDp * 0.34f).coerceAtMost(280f).dp
    val qr = painterResource(QrImage.RES)
    // The image height is fixed to natH, and its width comes from the painter's intrinsic
    // width/height ratio. A 600×800 image at 272dp high is therefore 204dp wide. The long press is
    // detected with pointerInput keyed on Unit, so the detector is not restarted if onSave
    // changes.
    AboutSheetFrame(title = AboutCopy.GROUP_SHEET_TITLE, sub = AboutCopy.GROUP_SHEET_SUB, tag = "group-sheet", onDismiss = onDismiss) {
        // 按图片原始宽高比显示；长按二维码即保存。
        Image(
            painter = qr,
            contentDescription = AboutCopy.GROUP_SHEET_TITLE,
            modifier = Modifier
                .padding(top = 12.dp, bottom = 6.dp)
                .align(Alignment.CenterHorizontally)
                .height(natH)
                .aspectRatio(qr.intrinsicSize.width / qr.intrinsicSize.height)
                .clip(RoundedCornerShape(12.dp))
                .pointerInput(Unit) { detectTapGestures(onLongPress = { onSave() }) }
                .testTag("wechat-qr"),
        )
        Text(AboutCopy.GROUP_HINT, modifier = Modifier.fillMaxWidth(), style = MikaType.hint, color = c.ink3, textAlign = TextAlign.Center)
        // The button and the long press both call onSave, which in AboutScreen is saveQr with its
        // toast.
        MikaButton(AboutCopy.SAVE_QR, onClick = onSave, modifier = Modifier.fillMaxWidth().padding(top = 14.dp), kind = ButtonKind.Tonal)
    }
}
