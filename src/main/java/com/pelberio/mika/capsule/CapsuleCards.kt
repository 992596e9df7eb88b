/*
 * Picks the card for the current runs and answers questions about a card: which input it takes,
 * which conversation it belongs to and whether it shows the phone screen. A run waiting for the
 * user wins; then the followed conversation; then a running task; then the kept web page; and
 * last the idle chat.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.cap.web.KeptPage
import com.pelberio.mika.core.agent.TaskState

object CapsuleCards {
    fun of(runs: List<CardRun>, follow: String?, idle: CardView.Chat?, kept: KeptPage? = null): CardView? {
        runs.firstOrNull { it.run.needsUser }?.let { return CardView.Detail(it, contentOf(it.run)) }
        if (follow != null) {
            val run = runs.lastOrNull { it.run.conversationId == follow }
            val title = idle?.takeIf { it.target == follow }?.title ?: run?.run?.goal
            return CardView.Chat(follow, title = title, run = run)
        }
        runs.lastOrNull { !it.run.finished }?.let { return CardView.Detail(it, contentOf(it.run)) }
        if (kept != null) return CardView.Kept(kept)
        runs.lastOrNull()?.let { return CardView.Detail(it, contentOf(it.run)) }
        return idle
    }

    fun input(card: CardView): CardInput? = when (card) {
        is CardView.Kept -> null
        is CardView.Detail -> when (card.content) {
            DetailContent.Question -> CardInput(CardInputKind.Answer, CardCopy.ANSWER_HINT)
            DetailContent.Progress -> CardInput(CardInputKind.Steer, CardCopy.STEER_HINT)
            DetailContent.Result -> CardInput(CardInputKind.Continue, CardCopy.CONTINUE_HINT)
            DetailContent.Takeover, DetailContent.Confirmation -> CardInput(null, CardCopy.STEER_HINT)
        }
        is CardView.Chat -> when {
            card.run == null -> CardInput(CardInputKind.Start, CardCopy.START_HINT)
            card.run.run.state is TaskState.WaitingInput -> CardInput(CardInputKind.Answer, CardCopy.ANSWER_HINT)
            card.run.run.finished -> CardInput(CardInputKind.Continue, CardCopy.CONTINUE_HINT)
            else -> CardInput(CardInputKind.Steer, CardCopy.STEER_HINT)
        }
    }

    fun conversationOf(card: CardView): String? = when (card) {
        is CardView.Chat -> card.target
        is CardView.Detail -> card.run.run.conversationId
        is CardView.Kept -> null
    }

    /** Progress and takeover cards show the run's screen. */
    fun showsScreen(content: DetailContent): Boolean =
        content == DetailContent.Progress || content == DetailContent.Takeover

    private fun contentOf(run: CapsuleRun): DetailContent = when (run.state) {
        is TaskState.WaitingTakeover -> DetailContent.Takeover
        is TaskState.WaitingInput -> DetailContent.Question
        is TaskState.WaitingConfirmation -> DetailContent.Confirmation
        is TaskState.Terminal -> DetailContent.Result
        else -> DetailContent.Progress
    }
}
