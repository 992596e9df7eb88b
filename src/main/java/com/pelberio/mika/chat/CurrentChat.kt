/*
 * Which conversation the chat screen shows, as remembered across restarts: a fresh screen or an
 * open conversation.
 */
package com.pelberio.mika.chat

sealed interface CurrentChat {
    /** A new, still empty chat. */
    data object Fresh : CurrentChat

    /** An existing conversation. */
    data class Open(val id: String) : CurrentChat
}
