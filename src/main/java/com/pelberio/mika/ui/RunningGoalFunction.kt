/*
 * Lets the view model's per-chat running-goal lookup be passed wherever a function from chat id to
 * nullable string is expected.
 */
package com.pelberio.mika.ui

/** Bound reference to [ChatViewModel.runningGoal]. */
private class RunningGoalFunction(
    private val receiver: ChatViewModel,
) : (String) -> String? {
    override fun invoke(chatId: String): String? =
        receiver.runningGoal(chatId)
}
