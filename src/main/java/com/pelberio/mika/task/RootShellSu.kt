/*
 * Wraps a root shell as a function that returns its su command prefix on each call.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.setup.RootShell

/**
 * The command prefix for root actions from the [TaskRun] phone kit.
 */
internal class RootShellSu(private val shell: RootShell) : () -> String {
    override operator fun invoke(): String = shell.su() ?: "su"
}
