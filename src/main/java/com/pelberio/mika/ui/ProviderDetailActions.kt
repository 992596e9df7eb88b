package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole

/** Callback bundle for the provider detail screen. */
class ProviderDetailActions(
    val refresh: () -> Unit = {},
    val changeKey: (String) -> Unit = {},
    val remove: () -> Unit = {},
    val use: (ModelRole, String) -> Unit = { _, _ -> },
    val setVision: (String, Boolean) -> Unit = { _, _ -> },
    val showAll: () -> Unit = {},
    val retest: () -> Unit = {},
    val signIn: () -> Unit = {},
    val signOut: () -> Unit = {},
    val manageUsage: () -> Unit = {},
    val setDailyBudget: (Long?) -> Boolean = { false },
    val useAsMain: () -> Unit = {},
)
