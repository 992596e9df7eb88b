/*
 * Exposes the root control's commandsAllowed check as a no-argument Boolean function that is
 * checked again on every call.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.setup.RootControl

/**
 * Whether shell use is allowed from the [TaskRun] phone kit.
 */
internal class RootControlCommandsAllowed(private val control: RootControl) : () -> Boolean {
    override operator fun invoke(): Boolean = control.commandsAllowed()
}
