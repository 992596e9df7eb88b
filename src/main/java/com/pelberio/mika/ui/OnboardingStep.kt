/*
 * Onboarding pages; their ordinal order is also the local flow's dot index.
 */
package com.pelberio.mika.ui

/** 首启引导页面。 */
enum class OnboardingStep {
    Welcome,
    Model,
    Phone,
    Bind
}
