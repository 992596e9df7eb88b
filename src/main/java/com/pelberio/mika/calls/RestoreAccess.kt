package com.pelberio.mika.calls

internal fun CallRuntime.restoreAccess(): Boolean = access.rollback(shell)
