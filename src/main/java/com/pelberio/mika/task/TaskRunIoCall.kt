package com.pelberio.mika.task

/** Runs [call], returning [fallback] if it throws. */
internal inline fun <T> runIoOrFallback(call: () -> T, fallback: T): T =
    try { call() } catch (_: Throwable) { fallback }
