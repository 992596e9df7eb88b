/*
 * Asks runtime.access to prepare the shell and returns its String result.
 */
package com.pelberio.mika.calls

import com.pelberio.mika.shell.IMikaShell

private fun prepareShell(runtime: CallRuntime, shell: IMikaShell): String = runtime.access.prepare(shell)
