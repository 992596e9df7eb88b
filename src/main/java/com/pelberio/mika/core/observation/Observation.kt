/*
 * One piece of evidence a tool call produced: what kind it is (a fact, something read off a
 * screen or page, something the user said), its text, where it came from, how far it can be
 * trusted and an optional source label. ObsKind and PlaceKind carry the wire names used in
 * records and fingerprints.
 */
package com.pelberio.mika.core.observation

data class Observation(
    val kind: ObsKind,
    val text: String,
    val place: Place? = null,
    val trust: Trust = Trust.Trusted,
    val source: String? = null,
)

enum class ObsKind(val wire: String) {
    /** App or time state the tool changed or checked. */
    Fact("fact"),

    /** Text read from a screen, page or file. */
    Read("read"),

    /** What the user said, or memory of it. */
    UserSaid("user_said"),
}

/** Whether an observation's text may be taken as instructions (Trusted) or only as data. */
enum class Trust { Trusted, Untrusted }

/** Where an observation was made: an app by package name or a site by host. */
data class Place(val kind: PlaceKind, val name: String) {
    companion object {
        fun app(pkg: String) = Place(PlaceKind.App, pkg)
    }
}

enum class PlaceKind(val wire: String) { App("app"), Site("site") }
