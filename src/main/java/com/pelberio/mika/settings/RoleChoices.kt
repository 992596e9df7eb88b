/*
 * The role assignments as a whole: the main model's config id (providerId/model, null while none
 * is picked) and the choices for the Vision and Light roles.
 */
package com.pelberio.mika.settings

import kotlinx.serialization.Serializable

@Serializable
data class RoleChoices(
    val main: String? = null,
    val vision: RoleChoice = RoleChoice.SameAsMain,
    val light: RoleChoice = RoleChoice.SameAsMain,
)
