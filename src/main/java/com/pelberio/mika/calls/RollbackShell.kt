/*
 * Delegates rolling back the given shell to runtime.access, returning its Boolean result.
 */
package com.pelberio.mika.calls

import com.pelberio.mika.shell.IMikaShell

private fun rollbackShell(runtime: CallRuntime, shell: IMikaShell): Boolean = runtime.access.rollback(shell)
