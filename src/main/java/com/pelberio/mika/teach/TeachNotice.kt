/*
 * The short notices the teach page shows after a command: why a start, resume or edit was
 * refused, or that the watch was lost. Static guidance only, never recorded content.
 */
package com.pelberio.mika.teach

enum class TeachNotice {
    Busy,
    NoAccessibility,
    NeedGoal,
    SecretGoal,
    DraftFailed,
    NoSteps,
    SecretNote,
    NoVisibleStop,
    WatchLost,
}
