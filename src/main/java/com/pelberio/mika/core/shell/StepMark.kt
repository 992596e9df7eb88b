/*
 * How one step of the setup guide is drawn: not reached, the one to act on, done, skipped by the
 * user, failed, or done but needing the helper restarted.
 */
package com.pelberio.mika.core.shell

enum class StepMark {
    Todo,
    Current,
    Done,
    Skipped,
    Failed,
    NeedsRestart,
}
