/*
 * Builds the speech recognition picker as three views inside one composable: the main list, a
 * Doubao credential page and a live-service page for FunAsr or Bailian. SpeechModelScreen owns the
 * page flags and a ModelSetupViewModel, and hands every user action to the content composables
 * through one SpeechPickActions bundle. Each save goes first to SpeechSettings. Afterwards the
 * view model is told to pick the choice that settings now hold, so the list reflects what was
 * stored. Live endpoints are probed on the IO dispatcher by probeThen before anything is saved,
 * and a failure turns into an error shown on the page.
 */
package com.pelberio.mika.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ProviderStore
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.GroupLabel
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.RadioRow
import com.pelberio.mika.ui.components.SegmentedControl
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.BailianProtocol
import com.pelberio.mika.voice.BailianRegion
import com.pelberio.mika.voice.DoubaoCredentials
import com.pelberio.mika.voice.FunAsrProtocol
import com.pelberio.mika.voice.LiveAsrProtocol
import com.pelberio.mika.voice.LiveAsrVerifier
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SpeechOptions
import com.pelberio.mika.voice.SpeechSettings
import com.pelberio.mika.voice.SystemSpeech
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SpeechModelScreen(store: ProviderStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Settings are null when the application is not a MikaApp, which is why most paths below use
    // safe calls.
    val app = context.applicationContext as? MikaApp
    val settings = app?.speech
    // Local mirror of whether Doubao credentials exist, read once at first composition; only
    // saveDoubao and clearDoubao change it afterwards.
    var doubaoConfigured by remember { mutableStateOf(settings?.hasDoubaoCredentials == true) }
    var doubaoOpen by remember { mutableStateOf(false) }
    // Snapshot of stored FunAsr and Bailian fields for the setup page; done() refreshes it after
    // each save or clear.
    var funAsrSaved by remember { mutableStateOf(funAsrSaved(settings)) }
    var funAsrLast by remember { mutableStateOf(settings?.lastLive) }
    var funAsrOpen by remember { mutableStateOf(false) }
    var liveProbe by remember { mutableStateOf(LiveProbeUi()) }
    // Remembered once for the screen's lifetime; the capability lambda re-reads systemSilent each
    // time it is called, so later setting changes are still seen.
    val vm =
        remember {
            ModelSetupViewModel(
                store,
                scope,
                speech = settings,
                capability = { SystemSpeech.capability(context.applicationContext, settings?.systemSilent?.value == true) },
            )
        }
    val ui by vm.state.collectAsState()
    val probe by vm.speechProbe.collectAsState()
    // Runs once when the screen enters composition: loads the provider lists if needed and drops
    // probe failures left from an earlier visit.
    LaunchedEffect(Unit) {
        vm.ensureListed()
        vm.clearSpeechProbe()
    }
    // A plain pick is applied and the screen closes straight away.
    fun pick(choice: SpeechChoice) {
        vm.pickSpeech(choice)
        onBack()
    }
    // Model picks hand onBack to the view model rather than calling it here, so the view model
    // decides when to leave.
    fun pickModel(providerId: String, model: String) {
        vm.pickSpeechModel(providerId, model, onBack)
    }
    val actions =
        SpeechPickActions(
            pick = ::pick,
            pickModel = ::pickModel,
            openDoubao = { doubaoOpen = true },
            saveDoubao = { apiKey, appId, accessKey, resource ->
                checkNotNull(settings).saveDoubao(DoubaoCredentials(apiKey, appId, accessKey), resource)
                doubaoConfigured = true
                vm.pickSpeech(SpeechChoice.Doubao(resource))
                doubaoOpen = false
            },
            useDoubao = { resource ->
                vm.pickSpeech(SpeechChoice.Doubao(resource))
                doubaoOpen = false
            },
            clearDoubao = {
                settings?.clearDoubao()
                doubaoConfigured = false
                settings?.let { vm.pickSpeech(it.choice.value) }
                doubaoOpen = false
            },
            openFunAsr = {
                liveProbe = LiveProbeUi()
                funAsrOpen = true
            },
            useFunAsr = {
                when (val last = settings?.lastLive) {
                    is SpeechChoice.FunAsr -> {
                        // The branch is only reached when settings returned a non-null lastLive,
                        // so settings is smart-cast to non-null here.
                        settings.saveFunAsr(last.url, last.language)
                        vm.pickSpeech(settings.choice.value)
                    }
                    is SpeechChoice.Bailian -> {
                        settings.saveBailian("", last)
                        // Picks settings.choice.value rather than last, so the view model follows
                        // what the save actually stored.
                        vm.pickSpeech(settings.choice.value)
                    }
                    else -> {
                        // With no previous live service to restore, tapping the row opens setup
                        // instead.
                        liveProbe = LiveProbeUi()
                        funAsrOpen = true
                    }
                }
            },
        )
    // The Doubao page is checked first; each sub-page registers a BackHandler so system back
    // closes the sub-page instead of leaving the screen.
    when {
        doubaoOpen -> {
            BackHandler { doubaoOpen = false }
            DoubaoSetupPage(
                choice = ui.speech,
                configured = doubaoConfigured,
                actions = actions,
                onBack = { doubaoOpen = false },
            )
        }
        funAsrOpen -> {
            BackHandler { funAsrOpen = false }
            val tab =
                FunAsrTab.of((ui.speech as? SpeechChoice.FunAsr)
                    ?: (ui.speech as? SpeechChoice.Bailian)
                    ?: funAsrLast)
            // Re-reads the saved snapshot and last live choice from settings and syncs the view
            // model, so the main list matches storage after a save or clear.
            fun done() {
                funAsrSaved = funAsrSaved(settings)
                funAsrLast = settings?.lastLive
                settings?.let { vm.pickSpeech(it.choice.value) }
            }
            FunAsrSetupPage(
                start = tab,
                saved = funAsrSaved,
                probe = liveProbe,
                onTab = { if (!liveProbe.testing) liveProbe = LiveProbeUi() },
                onSaveLocal = { url, language ->
                    probeThen(scope, liveProbe.testing, { liveProbe = it }, FunAsrProtocol(language), url, emptyMap()) {
                        // Only runs after the endpoint answered; checkNotNull throws when settings
                        // are missing, and probeThen turns that into a save-failed message.
                        checkNotNull(settings).saveFunAsr(url, language)
                        done()
                        funAsrOpen = false
                    }
                },
                onSaveBailian = { input ->
                    val key = input.key.ifBlank { settings?.bailianKey(input.region).orEmpty() }
                    if (key.isBlank()) {
                        liveProbe = LiveProbeUi(error = tr(R.string.speech_live_auth))
                    } else {
                        probeThen(
                            scope,
                            liveProbe.testing,
                            { liveProbe = it },
                            BailianProtocol(input.model, input.language),
                            settings?.bailianEndpoint(input.region, input.workspace) ?: input.region.endpoint(input.workspace),
                            mapOf("Authorization" to "Bearer $key"),
                        ) {
                            // Saves input.key as typed, not the fallback key resolved above.
                            checkNotNull(settings).saveBailian(
                                input.key,
                                SpeechChoice.Bailian(
                                    model = input.model,
                                    region = input.region,
                                    workspace = input.workspace,
                                    language = input.language,
                                ),
                            )
                            done()
                            funAsrOpen = false
                        }
                    }
                },
                onClearBailian = { region ->
                    settings?.clearBailian(region)
                    done()
                },
                onBack = { funAsrOpen = false },
            )
        }
        else ->
            SpeechModelContent(
                ui,
                probe,
                actions,
                onBack,
                doubaoConfigured = doubaoConfigured,
                funAsrConfigured = funAsrLast != null,
            )
    }
}

/**
 * Null settings give a default snapshot. Otherwise every BailianRegion entry gets a model,
 * workspace and language entry, and the key set holds just the regions with a stored key.
 */
private fun funAsrSaved(settings: SpeechSettings?): FunAsrSaved {
    if (settings == null) return FunAsrSaved()
    return FunAsrSaved(
        url = settings.funAsrUrl,
        bailianKeys =
            BailianRegion.entries
                .filter { settings.hasBailianKey(it) }
                .toSet(),
        models =
            BailianRegion.entries.associateWith { region ->
                settings.bailianModel(region)
            },
        workspaces =
            BailianRegion.entries.associateWith { region ->
                settings.bailianWorkspace(region)
            },
        language = settings.funAsrLanguage,
        bailianLanguages =
            BailianRegion.entries.associateWith { region ->
                settings.bailianLanguage(region)
            },
    )
}

// Probes the live endpoint off the main thread and only saves once it answers.
private fun probeThen(
    scope: kotlinx.coroutines.CoroutineScope,
    testing: Boolean,
    set: (LiveProbeUi) -> Unit,
    protocol: LiveAsrProtocol,
    endpoint: String,
    headers: Map<String, String>,
    save: () -> Unit,
) {
    // The testing flag is read when the call is made, so a second tap during a probe does nothing
    // instead of starting a parallel probe.
    if (testing) return
    set(LiveProbeUi(testing = true))
    // The verifier runs on the IO dispatcher, and the result is set back in the caller's scope. A
    // non-null failure becomes its message. Otherwise save runs: success resets the probe state,
    // and an exception becomes the save-failed text.
    scope.launch {
        val failure =
            withContext(Dispatchers.IO) {
                LiveAsrVerifier(protocol = protocol, endpoint = endpoint, headers = headers).failure()
            }
        set(
            failure?.let { LiveProbeUi(error = SpeechOptions.probeFailure(it)) }
                ?: runCatching { save() }
                    .fold(
                        onSuccess = { LiveProbeUi() },
                        onFailure = { LiveProbeUi(error = tr(R.string.speech_doubao_save_failed)) },
                    ),
        )
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SpeechModelContent(
    ui: ModelSetupUi,
    probe: Map<String, String>,
    actions: SpeechPickActions,
    onBack: () -> Unit,
    doubaoConfigured: Boolean = false,
    funAsrConfigured: Boolean = false,
) {
    val c = MikaTheme.colors
    val system = ui.systemSpeech
    val choice = ui.speech
    // The system row shows as selected only when system speech is usable and the choice is System
    // or Auto.
    val systemSelected =
        system.usable &&
            (choice == SpeechChoice.System || choice == SpeechChoice.Auto)
    Page(title = tr(R.string.role_speech), onBack = onBack) {
        Text(
            tr(R.string.speech_hint),
            color = c.ink2,
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )
        GroupCard {
            SpeechModelContentRows(system, systemSelected, actions, choice)
        }
        LiveRows(choice, doubaoConfigured, funAsrConfigured, actions)
        for (g in SpeechOptions.groups(ui.providers)) {
            val p = g.provider
            val testing = ui.speechTesting == p.id
            // Selected model is non-null only when the current choice is a provider choice for
            // this exact provider.
            val selected = (choice as? SpeechChoice.Provider)?.takeIf { it.providerId == p.id }?.model
            // A selected model missing from the listed ones is appended so it stays visible, e.g.
            // listed [a, b] with selected x gives [a, b, x].
            val models = if (selected == null || selected in g.models) g.models else g.models + selected
            GroupLabel(ModelsCopy.providerName(p))
            GroupCard {
                ProviderModelRows(models, p, selected, ui, actions, testing)
            }
            // Probe failures are keyed by provider id; a failure note wins over the testing note
            // for the same group.
            val failure = probe[p.id]
            when {
                failure != null -> {
                    // Scroll the failure note into view whenever it changes.
                    val into = remember { BringIntoViewRequester() }
                    // Keyed on the failure text, so each new message scrolls into view again.
                    LaunchedEffect(failure) { into.bringIntoView() }
                    FooterNote(
                        failure,
                        Modifier.bringIntoViewRequester(into).testTag("speech-pick-failed"),
                        color = c.bad,
                    )
                }
                // The running note only shows when the group has models to test.
                testing && models.isNotEmpty() ->
                    FooterNote(ModelSetupCopy.TESTING, Modifier.testTag("speech-pick-running"))
            }
        }
        FooterNote(tr(R.string.speech_footer), Modifier.padding(top = 8.dp))
    }
}

@Composable
private fun LiveRows(
    choice: SpeechChoice,
    doubaoConfigured: Boolean,
    funAsrConfigured: Boolean,
    actions: SpeechPickActions,
) {
    GroupLabel(tr(R.string.speech_doubao_group))
    GroupCard {
        // Uses the chosen Doubao resource, else the duration resource id as the default.
        val resource =
            (choice as? SpeechChoice.Doubao)?.resourceId
                ?: "volc.seedasr.sauc.duration"
        LiveServiceRow(
            tr(R.string.speech_doubao_model),
            if (doubaoConfigured && choice is SpeechChoice.Doubao) {
                tr(R.string.speech_doubao_configured, tr(planName(resource)))
            } else {
                tr(R.string.speech_doubao_note)
            },
            doubaoConfigured && choice is SpeechChoice.Doubao,
            doubaoConfigured,
            true,
            "speech-doubao-edit",
            { actions.pick(SpeechChoice.Doubao(resource)) },
            actions.openDoubao,
        )
        // Summary of the active live service, e.g. a FunAsr choice shows the Local tab name and
        // the URL's host, a Bailian choice shows its tab name and model; null for any other
        // choice.
        val using =
            when (choice) {
                is SpeechChoice.FunAsr ->
                    "${funAsrTabName(FunAsrTab.Local)} · ${FunAsrProtocol.hostOf(choice.url)}"
                is SpeechChoice.Bailian ->
                    "${funAsrTabName(FunAsrTab.of(choice))} · ${choice.model}"
                else -> null
            }
        // Tapping the row calls useFunAsr, which restores the last live service or opens setup
        // when there is none.
        LiveServiceRow(
            tr(R.string.speech_funasr_service),
            using ?: tr(R.string.speech_funasr_choose_note),
            using != null,
            funAsrConfigured,
            false,
            "speech-funasr-edit",
            actions.useFunAsr,
            actions.openFunAsr,
        )
    }
}

/**
 * Only the concurrent resource id maps to the concurrent label; any other id, including unknown
 * ones, gets the duration label.
 */
private fun planName(resource: String) =
    if (resource == "volc.seedasr.sauc.concurrent") {
        R.string.speech_doubao_concurrent
    } else {
        R.string.speech_doubao_duration
    }

@Composable
fun DoubaoSetupPage(
    choice: SpeechChoice,
    configured: Boolean,
    actions: SpeechPickActions,
    onBack: () -> Unit,
) {
    val c = MikaTheme.colors
    // Switches the credential form between the single API key and the app ID plus access key pair.
    var legacy by remember { mutableStateOf(false) }
    var apiKey by remember { mutableStateOf("") }
    var appId by remember { mutableStateOf("") }
    var accessKey by remember { mutableStateOf("") }
    var resource by remember {
        mutableStateOf(
            (choice as? SpeechChoice.Doubao)?.resourceId ?: "volc.seedasr.sauc.duration",
        )
    }
    var error by remember { mutableStateOf(false) }
    // Carries only the active mode's fields, trimmed, and sends empty strings for the other mode.
    val credentials =
        DoubaoCredentials(
            apiKey = if (legacy) "" else apiKey.trim(),
            appId = if (legacy) appId.trim() else "",
            accessKey = if (legacy) accessKey.trim() else "",
        )
    // True when every field is blank; because switching mode clears all fields, only the active
    // mode's fields can be filled.
    val unchanged =
        apiKey.isBlank() && appId.isBlank() && accessKey.isBlank()
    Page(title = tr(R.string.speech_doubao_model), onBack = onBack) {
        Text(
            tr(R.string.speech_doubao_setup_hint),
            color = c.ink2,
            fontSize = 14.5.sp,
            lineHeight = 22.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 4.dp),
        )
        GroupLabel(tr(R.string.speech_doubao_credentials))
        SegmentedControl(
            options =
                listOf(
                    tr(R.string.speech_doubao_new),
                    tr(R.string.speech_doubao_legacy),
                ),
            selected = if (legacy) 1 else 0,
            onSelect = {
                legacy = it == 1
                apiKey = ""
                appId = ""
                accessKey = ""
            },
            modifier = Modifier.padding(bottom = 8.dp),
        )
        GroupCard {
            if (legacy) {
                SetupTextField(appId, { appId = it }, tr(R.string.speech_doubao_app_id), "speech-doubao-app-id")
                SetupTextField(
                    accessKey,
                    { accessKey = it },
                    tr(R.string.speech_doubao_access_key),
                    "speech-doubao-access-key",
                    secret = true,
                )
            } else {
                SetupTextField(
                    apiKey,
                    { apiKey = it },
                    tr(R.string.speech_doubao_api_key),
                    "speech-doubao-api-key",
                    secret = true,
                )
            }
        }
        GroupLabel(tr(R.string.speech_doubao_plan))
        GroupCard {
            RadioRow(
                title = tr(R.string.speech_doubao_duration),
                selected = resource == "volc.seedasr.sauc.duration",
                tag = "speech-doubao-duration",
                onClick = { resource = "volc.seedasr.sauc.duration" },
            )
            RadioRow(
                title = tr(R.string.speech_doubao_concurrent),
                selected = resource == "volc.seedasr.sauc.concurrent",
                tag = "speech-doubao-concurrent",
                onClick = { resource = "volc.seedasr.sauc.concurrent" },
            )
        }
        FooterNote(tr(R.string.speech_doubao_privacy), Modifier.padding(top = 8.dp))
        MikaButton(
            label = tr(R.string.speech_doubao_save),
            onClick = {
                runCatching {
                    if (configured && unchanged) {
                        actions.useDoubao(resource)
                    } else {
                        actions.saveDoubao(
                            credentials.apiKey,
                            credentials.appId,
                            credentials.accessKey,
                            resource,
                        )
                    }
                    error = false
                }.onFailure { error = true }
                apiKey = ""
                appId = ""
                accessKey = ""
            },
            enabled = credentials.valid || (configured && unchanged),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("speech-doubao-save"),
        )
        if (error) {
            FooterNote(
                tr(R.string.speech_doubao_save_failed),
                Modifier.padding(top = 8.dp),
                color = c.bad,
            )
        }
        // The remove link only appears while credentials are stored; it clears them and re-syncs
        // the choice through clearDoubao.
        if (configured) {
            Box(Modifier.fillMaxWidth().padding(top = 6.dp), Alignment.Center) {
                Text(
                    tr(R.string.speech_doubao_remove),
                    color = c.bad,
                    style = MikaType.body,
                    modifier =
                        Modifier
                            .clip(MikaShapes.pill)
                            .clickable(onClick = actions.clearDoubao)
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                            .testTag("speech-doubao-remove"),
                )
            }
        }
    }
}
