package com.pelberio.mika.calls

internal fun waitFor(test: () -> Boolean): Boolean = test()
