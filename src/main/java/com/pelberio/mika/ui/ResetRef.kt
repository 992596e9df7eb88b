/*
 * Function object that calls reset on the held NavStack on each invoke.
 */
package com.pelberio.mika.ui

private class ResetRef(private val receiver: NavStack) : Function0<Unit> {
    override fun invoke() {
        receiver.reset()
    }
}
