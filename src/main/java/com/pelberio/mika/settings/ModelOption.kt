/*
 * One model a provider offers: its id, what it is believed to do and, when the user overrode the
 * guess, whether it sees images.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.core.model.Capabilities

data class ModelOption(
    val id: String,
    val capabilities: Capabilities = Capabilities(),
    /** The user's own answer to "sees images"; null follows [capabilities]. */
    val visionByUser: Boolean? = null,
)
