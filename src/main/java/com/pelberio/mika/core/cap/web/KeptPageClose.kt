/*
 * Why a page that Mika kept open after a run was closed: the user closed it, its time ran out,
 * another kept page took its place, or the app went away. wire is the form stored with the turn.
 */
package com.pelberio.mika.core.cap.web

/** How a kept page ended. */
enum class KeptPageClose(val wire: String) {
    User("user"),
    Expired("expired"),
    Replaced("replaced"),
    AppExit("app_exit"),
}
