/*
 * Thrown when the call audio path breaks; the message is the user-facing stop reason.
 */
package com.pelberio.mika.calls

class CallMediaFailure(message: String) : Exception(message)
