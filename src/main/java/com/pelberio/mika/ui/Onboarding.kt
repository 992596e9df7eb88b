/*
 * Routes first-launch onboarding. start picks the first page from an Inputs snapshot, or null when
 * nothing is needed. next advances after a page is done. dotIndex maps a page to one of three
 * progress dots.
 */
package com.pelberio.mika.ui

/** 首启引导流程。欢迎页、模型接入、手机配置与 OpenHUB 绑定的步骤都从这里路由。 */
object Onboarding {
    const val DOTS = 3

    data class Inputs(
        val hasMainModel: Boolean,
        val modelSetupDone: Boolean,
        val phoneNeeded: Boolean,
        val phoneGuideSeen: Boolean,
        /** true=本机模型；false=OpenHUB。 */
        val requiresLocalModel: Boolean = true,
        /** OpenHUB 是否已配置。 */
        val hubPaired: Boolean = false,
    )

    /** 首个引导步骤；null=已就绪、无需引导（双流程通用）。 */
    fun start(i: Inputs): OnboardingStep? = when {
        /**
         * The local flow opens at Welcome only when there is no main model and setup was never
         * completed; either flag alone skips to the phone check.
         */
        i.requiresLocalModel && !i.hasMainModel && !i.modelSetupDone -> OnboardingStep.Welcome
        /**
         * The OpenHUB flow ignores the model flags and keeps starting at Welcome until pairing is
         * done.
         */
        !i.requiresLocalModel && !i.hubPaired -> OnboardingStep.Welcome
        i.phoneNeeded && !i.phoneGuideSeen -> OnboardingStep.Phone
        else -> null
    }

    /** [step] 跳过/完成后的下一步（双流程通用）。null=引导结束。 */
    fun next(step: OnboardingStep, i: Inputs): OnboardingStep? = when (step) {
        OnboardingStep.Welcome -> if (i.requiresLocalModel) OnboardingStep.Model else OnboardingStep.Bind
        OnboardingStep.Model, OnboardingStep.Bind ->
            if (i.phoneNeeded && !i.phoneGuideSeen) OnboardingStep.Phone else null
        OnboardingStep.Phone -> null
    }

    fun dot(step: OnboardingStep): Int = step.ordinal

    fun dotCount(requiresLocalModel: Boolean): Int = if (requiresLocalModel) 3 else 3

    fun dotIndex(step: OnboardingStep, requiresLocalModel: Boolean): Int =
        if (requiresLocalModel) {
            dot(step)
        } else {
            // The OpenHUB flow has no Model page and Bind's ordinal is 3, so pages are remapped to
            // slots 0, 1 and 2 to fit the same three dots.
            when (step) {
                OnboardingStep.Welcome -> 0
                OnboardingStep.Bind -> 1
                OnboardingStep.Phone -> 2
                else -> dot(step)
            }
        }
}
