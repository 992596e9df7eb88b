/*
 * Function object that calls drawerReopened on the held NavStack on each invoke.
 */
package com.pelberio.mika.ui

private class DrawerReopenedRef(private val receiver: NavStack) : Function0<Unit> {
    override fun invoke() {
        receiver.drawerReopened()
    }
}
