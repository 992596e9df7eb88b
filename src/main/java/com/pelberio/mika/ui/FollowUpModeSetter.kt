/*
 * Adapts ChatViewModel.setFollowUpMode into a function value taking FollowUpMode.
 */
package com.pelberio.mika.ui

/** Set the follow-up mode. */
internal class FollowUpModeSetter(private val vm: ChatViewModel) : (FollowUpMode) -> Unit {
    override fun invoke(mode: FollowUpMode) = vm.setFollowUpMode(mode)
}
