/*
 * The judged result of a finished run, beyond its state: fully done, only partly done, not
 * possible, or not judged. wire is the form stored in turns and records.
 */
package com.pelberio.mika.core.agent

enum class RunOutcome(val wire: String) {
    Done("done"),
    Partial("partial"),
    NotPossible("not_possible"),
    Unknown("unknown"),
}
