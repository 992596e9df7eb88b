/*
 * Captures the state holders, coroutine scope and callbacks that bindFromInput needs, so the bind
 * can be triggered as a plain action with no arguments.
 */
package com.pelberio.mika.companion

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class CompanionBindFromInputAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val input: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val onDone: () -> Unit,
    private val onBind: suspend (String) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // The same MutableState objects are handed over, so any writes bindFromInput makes to
        // input, busy or failed are seen by every other holder of them.
        bindFromInput(context, scope, input, busy, failed, onDone, onBind)
    }
}
