/*
 * The chat the idle card opens on: the conversation open in Mika, a blank chat when Mika shows a
 * fresh one, or else the most recent conversation.
 */
package com.pelberio.mika.capsule

import com.pelberio.mika.chat.CurrentChat

object CapsuleIdle {
    fun chat(current: CurrentChat?, recent: CardView.Chat?, titleOf: (String) -> String?): CardView.Chat =
        when (current) {
            is CurrentChat.Open -> CardView.Chat(current.id, title = titleOf(current.id))
            CurrentChat.Fresh -> CardView.Chat(null, fresh = true)
            null -> recent ?: CardView.Chat(null)
        }
}
