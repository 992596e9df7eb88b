/*
 * The callbacks of a role's picker page: set a fixed choice, use a listed model, try a typed model
 * name, or go add a provider.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.RoleChoice

class RolePickerActions(
    val choose: (RoleChoice) -> Unit,
    val use: (Provider, String) -> Unit,
    val manual: (Provider, String) -> Unit,
    val addProvider: () -> Unit,
)
