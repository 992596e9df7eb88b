/*
 * Renders the chat screen's scrolling list from constructor-held state and callbacks when an
 * instance is invoked as a composable. Each composition reads ui.value, voiceHolding.value and the
 * two measured heights, so changes to any of them rebuild the list. The list always has the same
 * order: the empty state, then one block per exchange, then the phone-setup card, then the blocked
 * card. Retry requests from any exchange go through the local retryOf into vm.send.
 */
package com.pelberio.mika.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.record.ConversationTokens
import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.settings.Prerequisites
import com.pelberio.mika.settings.RecommendedTask
import com.pelberio.mika.ui.components.GlassBackdrop
import com.pelberio.mika.ui.components.glassSource

/** The message list: the empty state or the exchanges, then the
 *  phone-setup prompt and the cannot-start card, padded clear of the top
 *  bar and the composer. Dimmed behind the message menu and while voice is
 *  held, and used as the glass backdrop source. */
internal class ChatScreenBody(
    private val menuOpen: Boolean,
    private val lift: Animatable<Float, AnimationVector1D>,
    private val reduceMotion: Boolean,
    private val backdrop: GlassBackdrop,
    private val listState: LazyListState,
    private val density: Density,
    private val ui: State<ChatUi>,
    private val recommendedTasks: State<List<RecommendedTask>>,
    private val input: String,
    private val vm: ChatViewModel,
    private val openRun: (String) -> Unit,
    private val loadSource: suspend (String) -> EvidenceSource?,
    private val openSource: (String, String) -> Unit,
    private val kept: KeptPage?,
    private val highlightKey: String?,
    private val runMetrics: Map<String, RunMetrics>,
    private val context: Context,
    private val check: Prerequisites.Check,
    private val phoneSetupNeeded: Boolean,
    private val openPhoneSetup: () -> Unit,
    private val openSettings: () -> Unit,
    private val voiceHolding: MutableState<Boolean>,
    private val topHeight: MutableIntState,
    private val composerHeight: MutableIntState,
    private val pendingExample: MutableState<String?>,
) {
    /**
     * Being an operator invoke, an instance is called like a composable function, as body(); all
     * reads of State fields happen here, inside composition.
     */
    @Composable
    operator fun invoke() {
        // This is a local function, so it closes over context, vm and check, and each exchange's
        // retry lambda below captures its own ex.
        fun retryOf(ex: Exchange, resume: Boolean) {
            // Sends the exchange's goal again as a resume or a restart request.
            val text = context.getString(
                if (resume) R.string.chat_resume_request else R.string.chat_restart_request,
                ex.goal,
            )
            // A retry is an ordinary send carrying the same check value the screen was built with.
            vm.send(text, check)
        }

        // lift.value is passed inside a lambda, so this call does not read the animated value
        // itself. For example, a topHeight of 200 px at density 2.5 gives 80 dp + 4 dp, which is a
        // top pad of 84 dp.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .behindMenu(menuOpen) { lift.value }
                .voiceDim(voiceHolding.value, reduceMotion)
                .glassSource(backdrop),
            state = listState,
            // The top pad clears the header overlay, the bottom pad the
            // composer.
            contentPadding = PaddingValues(
                start = 16.dp,
                top = with(density) { topHeight.intValue.toDp() } + 4.dp,
                end = 16.dp,
                bottom = with(density) { composerHeight.intValue.toDp() } + 12.dp,
            ),
        ) {
            // Both conditions are needed: when blocked is set and there are no exchanges, only the
            // blocked card shows, not the empty state.
            if (ui.value.exchanges.isEmpty() && ui.value.blocked == null) {
                // LazyColumn rejects duplicate keys, so the fixed keys "empty", "phone-setup" and
                // "blocked" must stay distinct from any keys exchange() emits.
                item(key = "empty") {
                    EmptyState(
                        input = input,
                        vm = vm,
                        ui = ui,
                        taskSuggestions = recommendedTasks.value,
                        pendingExample = pendingExample,
                    )
                }
            }
            // Only the last index can get operatingPhone: with three exchanges, only i == 2, and
            // only while ui.value.operatingPhone is true. A null runId passes null into
            // ConversationTokens.turn.
            ui.value.exchanges.forEachIndexed { i, ex ->
                exchange(
                    index = i,
                    ex = ex,
                    conversationId = ui.value.conversationId,
                    stage = ui.value.takeoverStage,
                    vm = vm,
                    reduceMotion = reduceMotion,
                    operatingPhone = i == ui.value.exchanges.lastIndex && ui.value.operatingPhone,
                    onOpenRun = openRun,
                    loadSource = loadSource,
                    onOpenSource = openSource,
                    kept = kept,
                    highlightKey = highlightKey,
                    // Per-turn metrics of this exchange's run, if it has one.
                    turnMetrics = ConversationTokens.turn(ex.runId?.let { runMetrics[it] }),
                ) { resume -> retryOf(ex, resume) }
            }
            // Phone-setup prompt after the last turn, once chatting.
            if (phoneSetupNeeded && ui.value.exchanges.isNotEmpty()) {
                // This card never appears beside the empty state, because it requires at least one
                // exchange.
                item(key = "phone-setup") {
                    PhoneSetupCard(openPhoneSetup)
                }
            }
            // The State getter cannot be smart-cast, so it is copied into a local val; this lets
            // the item lambda use it as non-null.
            val blocked = ui.value.blocked
            if (blocked != null) {
                item(key = "blocked") {
                    // Each missing entry becomes its StatusCopy banner title, joined with the
                    // list_sep string. For example, two entries give "title1<sep>title2", which is
                    // formatted into chat_missing.
                    NeedCard(
                        title = stringResource(R.string.chat_cannot_start),
                        body = stringResource(R.string.chat_missing, blocked.joinToString(stringResource(R.string.list_sep)) { StatusCopy.banner(it).title }),
                    ) {
                        // The primary action is the bound reference vm::setupWithPika and the
                        // secondary is the openSettings callback.
                        NeedCardActions(
                            primary = stringResource(R.string.chat_setup_with_mika) to vm::setupWithPika,
                            secondary = stringResource(R.string.chat_setup_settings) to openSettings,
                        )
                    }
                }
            }
        }
    }
}
