/*
 * The two screens the agent works: the phone and the web page. A family names its tools (the
 * prefix before each screen verb, as in phone_screenshot and web_screenshot), is the id of the
 * capability that offers them, and keys the ScreenPort that capability leaves in the ToolContext.
 */
package com.pelberio.mika.core.uistate

import com.pelberio.mika.core.capability.CapabilityKey

enum class ScreenFamily(val prefix: String) {
    Phone("phone"),
    Web("web"),
    ;

    /** Where the family's capability puts its screen at task start. */
    val key: CapabilityKey<ScreenPort> = CapabilityKey("${prefix}_screen")
}
