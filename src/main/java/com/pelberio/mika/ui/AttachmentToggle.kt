/*
 * Exposes ChatViewModel.toggleAttachment as a function value, returning its Boolean result
 * unchanged.
 */
package com.pelberio.mika.ui

/** Toggle a pending attachment. */
internal class AttachmentToggle(private val vm: ChatViewModel) : (PendingAttachment) -> Boolean {
    override fun invoke(attachment: PendingAttachment) = vm.toggleAttachment(attachment)
}
