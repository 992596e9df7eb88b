/*
 * The developer page's grounding switch: the mounted vision model's name and whether its
 * coordinate grounding is marked verified.
 */
package com.pelberio.mika.ui

data class GroundingSetting(val model: String, val verified: Boolean)
