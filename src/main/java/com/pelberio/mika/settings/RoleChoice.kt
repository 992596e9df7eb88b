/*
 * What a secondary role (Vision or Light) is set to: follow the main model, be off, or use one
 * provider model of its own.
 */
package com.pelberio.mika.settings

import kotlinx.serialization.Serializable

@Serializable
sealed interface RoleChoice {
    @Serializable
    data object SameAsMain : RoleChoice

    @Serializable
    data object Off : RoleChoice

    @Serializable
    data class Model(val providerId: String, val model: String) : RoleChoice
}
