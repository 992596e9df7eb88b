/*
 * Where the agent's view_user_screen tool reads shared screens from: the saved screen record and
 * its PNG, each looked up by the screen id carried in the user's message.
 */
package com.pelberio.mika.core.userscreen

/** Read access to the screens users shared. */
interface UserScreenSource {
    /** The saved screen, or null when no screen has this id. */
    fun screen(id: String): UserScreen?

    /** The screen's PNG bytes, or null when no image was kept. */
    fun image(id: String): ByteArray?
}
