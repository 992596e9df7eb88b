/*
 * How the user gave the screen back after a takeover: handed back for the agent to go on,
 * finished the step themselves, skipped it, or put the task aside. [detail] says where the user
 * stopped, when known. The agent loop passes it to the model as the takeover's result.
 */
package com.pelberio.mika.core.tool

/** 接管结束时交回的结果。 */
data class HandBack(val kind: Kind, val detail: String? = null) {
    enum class Kind(val wire: String) {
        HandedBack("handed_back"),
        FinishedByUser("finished_by_user"),
        Skipped("skipped"),
        PutAside("put_aside"),
    }
}
