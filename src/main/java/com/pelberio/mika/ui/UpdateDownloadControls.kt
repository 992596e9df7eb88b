/*
 * The download part of the update sheet: downloads the release's APK in the background through the
 * app's ApkUpdater, shows its progress with a cancel link, and once the file is there hands it to
 * the package installer. The download state is polled while the sheet is up, so the controls also
 * pick up a download started earlier (for example by automatic updates).
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.about.ApkUpdater
import com.pelberio.mika.about.DownloadPhase
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import kotlinx.coroutines.delay

/**
 * The shown phase is only a snapshot of updater.state(r), refreshed every 500 ms; the buttons call
 * start, cancel or install on the updater, and the next read picks up the phase that follows.
 */
@Composable
fun UpdateDownloadControls(r: ReleaseInfo) {
    val c = MikaTheme.colors
    val context = LocalContext.current
    // When the application is not a MikaApp, a new ApkUpdater is made here and lives only as long
    // as this composition.
    val updater = remember { (context.applicationContext as? MikaApp)?.apkUpdater ?: ApkUpdater(context) }
    // Keyed on r, so a different release starts with a fresh state, started and installFailed.
    var state by remember(r) { mutableStateOf(updater.state(r)) }
    // A Failed state also means "not started"; only a start from here turns it into a failure.
    var started by remember(r) { mutableStateOf(false) }
    // This is true after install(r) returns false, and each later press sets it again from that
    // result.
    var installFailed by remember(r) { mutableStateOf(false) }
    // LaunchedEffect cancels this loop when r changes or the controls leave composition; delay is
    // where the cancellation takes effect.
    LaunchedEffect(r) {
        while (true) {
            state = updater.state(r)
            delay(500)
        }
    }
    Column(Modifier.fillMaxWidth().padding(top = 14.dp)) {
        when (state.phase) {
            DownloadPhase.Downloading -> {
                // Bytes are multiplied before the integer division, so 3,500,000 of 10,000,000
                // gives 35; a total of 0 or below gives null.
                val percent = if (state.total > 0) (state.bytes * 100 / state.total).toInt() else null
                if (percent != null) {
                    // A known percent fills the bar, 35 giving 0.35.
                    LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth(), color = c.accent)
                } else {
                    // Without a total the bar is indeterminate.
                    LinearProgressIndicator(Modifier.fillMaxWidth(), color = c.accent)
                }
                Text(AboutCopy.downloading(percent), Modifier.padding(top = 8.dp), style = MikaType.caption, color = c.ink2)
                Text(
                    ModelSetupCopy.CANCEL,
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            updater.cancel()
                            // Clearing started means the Failed phase reached after cancelling
                            // reads as not started, with the download label and no failure text.
                            started = false
                        }
                        .padding(vertical = 10.dp)
                        .testTag("update-cancel"),
                    style = MikaType.caption,
                    color = c.ink3,
                    textAlign = TextAlign.Center,
                )
            }
            // Ready means the file is there; each press hands it to the installer and records
            // whether that failed.
            DownloadPhase.Ready -> {
                MikaButton(
                    AboutCopy.UPDATE_INSTALL,
                    onClick = { installFailed = !updater.install(r) },
                    modifier = Modifier.fillMaxWidth().testTag("update-install"),
                )
                if (installFailed) Text(AboutCopy.UPDATE_INSTALL_FAILED, Modifier.padding(top = 8.dp), style = MikaType.caption, color = c.bad)
            }
            // Failed covers both a release not yet downloaded and a broken download; started
            // decides the button label and the error line.
            DownloadPhase.Failed -> {
                // After start the state is read at once rather than at the next poll, so the phase
                // can switch without waiting up to 500 ms.
                MikaButton(
                    if (started) AboutCopy.UPDATE_RETRY else AboutCopy.UPDATE_DOWNLOAD,
                    onClick = {
                        updater.start(r)
                        started = true
                        state = updater.state(r)
                    },
                    modifier = Modifier.fillMaxWidth().testTag("update-download"),
                )
                // The failure line appears only after a start from this sheet.
                if (started) Text(AboutCopy.UPDATE_FAILED, Modifier.padding(top = 8.dp), style = MikaType.caption, color = c.bad)
            }
        }
    }
}
