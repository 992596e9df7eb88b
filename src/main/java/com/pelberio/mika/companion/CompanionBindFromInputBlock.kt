/*
 * Suspends while forwarding the token unchanged to onBind.
 */
package com.pelberio.mika.companion

private suspend fun bindFromInputBlock(
    onBind: suspend (String) -> Unit,
    token: String,
) {
    onBind(token)
}
