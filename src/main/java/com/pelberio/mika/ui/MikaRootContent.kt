/*
 * Draws the app's main surface: the personal-agent screen or the chat screen, with an optional
 * update capsule on top and an install sheet. MikaRootContent holds shared state objects and the
 * NavStack, and Compose reads them on every recomposition. The screens' callbacks write into that
 * shared state, then push a route, so the receiving screen finds its arguments already set. The
 * update path runs in three steps: a ready release shows the capsule, opening it fills
 * installUpdate, and closing the sheet clears it.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import android.content.Context
import com.pelberio.mika.BuildConfig
import com.pelberio.mika.MikaApp
import com.pelberio.mika.about.ReleaseInfo
import com.pelberio.mika.about.UpdateState
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.memory.MemoryRuntime
import com.pelberio.mika.settings.FeatureFlags
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.SystemStatus
import com.pelberio.mika.ui.components.glassSource
import com.pelberio.mika.ui.components.rememberGlassBackdrop
import com.pelberio.mika.ui.theme.MikaTheme

/** 主部件内容。 */
internal class MikaRootContent(
    private val readyUpdate: State<ReleaseInfo?>,
    private val autoUpdate: State<Boolean>,
    private val updateState: State<UpdateState>,
    private val nav: NavStack,
    private val app: MikaApp,
    private val memory: MemoryRuntime,
    private val check: Prerequisites.Check,
    private val context: Context,
    private val filesFromDrawer: MutableState<Boolean>,
    private val filesConversation: MutableState<String?>,
    private val runId: MutableState<String?>,
    private val onFix: (Fix) -> Unit,
    private val sourceRunId: MutableState<String?>,
    private val sourceLegacyText: MutableState<String?>,
    private val phoneSetupNeeded: State<Boolean>,
    private val status: State<SystemStatus>,
) {
    /**
     * Builds two layers in one Box. The first is the screen content, which doubles as the glass
     * source. The second is the update capsule and sheet, drawn after it and so on top of it.
     */
    @Composable
    fun Compose(openDrawer: () -> Unit) {
        Box(Modifier.fillMaxSize()) {
            // Only show the ready capsule when auto-update is on and it matches the known update.
            val releaseHere = readyUpdate.value?.takeIf {
                // A worked case: if readyUpdate and updateState.update share apkUrl X while
                // autoUpdate is true, the capsule shows. If updateState.update is null, X == null
                // is false and releaseHere is null.
                autoUpdate.value && it.apkUrl == updateState.value.update?.apkUrl
            }
            // updateBackdrop is only remembered while a release is shown, and is null otherwise.
            // The same object goes to glassSource here and to the capsule's glass parameter.
            val updateBackdrop = releaseHere?.let { rememberGlassBackdrop() }
            Box(Modifier.fillMaxSize().glassSource(updateBackdrop)) {
                // Only Route.Personal picks the personal screen. Every other route value falls to
                // ChatScreen.
                if (nav.current == Route.Personal) {
                    PersonalAgentScreen(
                        runtime = app.personal,
                        voice = app.voice,
                        onOpenDrawer = openDrawer,
                        onOpenTask = remember(app, nav) {
                            { id ->
                                app.chat.openPersonalTask(id)
                                // The task is handed to app.chat before nav.reset(), so the chat
                                // model already holds it when the route changes.
                                nav.reset()
                            }
                        },
                        memoryRuntime = memory,
                        onModels = remember(nav) { { nav.push(Route.Models) } },
                        onPickSpeech = remember(nav) { { nav.push(Route.SpeechModel) } },
                    )
                } else {
                    ChatScreen(
                        vm = app.chat,
                        check = check,
                        frames = app.taskState.frames,
                        webScreenOpen = app.tasks.webScreenOpen,
                        pipOperated = app.taskState.pipInput,
                        pipOperateEnabled = FeatureFlags.get(context).pipOperate(),
                        reduceMotion = MikaTheme.reduceMotion,
                        onOpenDrawer = openDrawer,
                        onFiles = remember(filesFromDrawer, filesConversation, app, nav) {
                            {
                                // Marks this Files visit as opened from chat, not from the drawer.
                                // The conversation id is read from app.chat.ui at click time, not
                                // at composition time.
                                filesFromDrawer.value = false
                                filesConversation.value = app.chat.ui.value.conversationId
                                nav.push(Route.Files)
                            }
                        },
                        onSettings = remember(nav) { { nav.push(Route.Settings) } },
                        onRun = remember(runId, nav) {
                            {
                                // The run id is written before the push so the Run route can read
                                // it on its first composition.
                                runId.value = it
                                nav.push(Route.Run)
                            }
                        },
                        phoneSetupNeeded = phoneSetupNeeded.value &&
                            status.value.builtinShell != BuiltinShellStatus.Running,
                        onPhoneSetup = remember(onFix) { { onFix(Fix.OpenPhoneSetup) } },
                        onOpenLink = remember(context) { { openInBrowser(context, it) } },
                        onSource = remember(sourceRunId, sourceLegacyText, nav) {
                            { runId, legacyText ->
                                sourceRunId.value = runId
                                // Both source fields are set before Route.Source is pushed, for
                                // the same reason as runId above.
                                sourceLegacyText.value = legacyText
                                nav.push(Route.Source)
                            }
                        },
                        voice = app.voice,
                        onSpeechModel = remember(nav) { { nav.push(Route.SpeechModel) } },
                        onTeach = remember(app, nav) {
                            { userHint ->
                                app.teach.prefill(userHint)
                                // Prefill comes before the push so the Teach screen opens with the
                                // user's hint already in place.
                                nav.push(Route.Teach)
                            }
                        },
                    )
                }
            }
            // This is kept apart from releaseHere, so the sheet does not depend on the capsule
            // still being shown. It is plain remember state, so it survives recomposition only,
            // not a configuration change.
            var installUpdate by remember { mutableStateOf<ReleaseInfo?>(null) }
            if (releaseHere != null) {
                UpdateReadyCapsule(
                    release = releaseHere,
                    onOpen = remember(releaseHere, app) {
                        {
                            // installUpdate is set before dismiss. This hands the release from the
                            // capsule to the sheet in the same click.
                            installUpdate = releaseHere
                            app.automaticUpdates.dismiss(releaseHere)
                        }
                    },
                    onDismiss = remember(app, releaseHere) {
                        { app.automaticUpdates.dismiss(releaseHere) }
                    },
                    onDisable = remember(app) {
                        { app.automaticUpdates.setEnabled(false) }
                    },
                    glass = updateBackdrop,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .statusBarsPadding()
                        .padding(top = 54.dp),
                )
            }
            // The sheet stays up while installUpdate is non-null. onClose needs no remember keys
            // because it writes through the same delegated state.
            installUpdate?.let { release ->
                UpdateSheet(
                    r = release,
                    current = BuildConfig.VERSION_NAME,
                    beta = false,
                    onOpenUrl = remember(context) { { openInBrowser(context, it) } },
                    onDismiss = remember { { installUpdate = null } },
                )
            }
        }
    }
}
