/*
 * The result of annotating a recorded step: the edited session, a refusal because the note holds
 * a secret, or a missing step.
 */
package com.pelberio.mika.core.teach

sealed class TeachEdit {
    data class Ok(val session: TeachSession) : TeachEdit()
    data object Secret : TeachEdit()
    data object Missing : TeachEdit()
}
