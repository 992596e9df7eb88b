/*
 * How a wait for an app held by another run ended: the app became free, or the wait timed out.
 */
package com.pelberio.mika.core.uistate

sealed interface AppWait {
    /** The app is free for this run now. */
    data object Free : AppWait

    /** The app stayed taken until the timeout. */
    data object TimedOut : AppWait
}
