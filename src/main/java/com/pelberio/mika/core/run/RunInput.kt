/*
 * Input that reaches a running agent loop from outside: an answer to its question, a choice on a
 * confirmation, or the user handing the phone back after a takeover.
 */
package com.pelberio.mika.core.run

import com.pelberio.mika.core.action.ConfirmChoice

/** 送进运行的输入。 */
sealed interface RunInput {
    /** The answer [text] to the ask [askId], or to whatever is asked now when null. */
    data class Answer(val text: String, val askId: String?) : RunInput

    /** The user's [choice] on the confirmation waited on. */
    data class Confirm(val choice: ConfirmChoice) : RunInput

    /** The user handed the screen back after a takeover. */
    data class HandBack(val result: com.pelberio.mika.core.tool.HandBack) : RunInput
}
