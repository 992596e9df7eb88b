/*
 * What su last answered for one root use (starting the helper, or running commands): not asked
 * yet, waiting for the user, granted, refused, or no answer in time.
 */
package com.pelberio.mika.core.shell

enum class RootGrant {
    Unknown,
    Pending,
    Granted,
    Denied,
    NoAnswer;

    companion object {
        fun of(answer: SuAnswer): RootGrant = when (answer) {
            SuAnswer.Granted -> Granted
            SuAnswer.NoAnswer -> NoAnswer
            SuAnswer.Denied, SuAnswer.WrongUid -> Denied
        }
    }
}
