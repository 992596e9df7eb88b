/*
 * Every page the main activity's navigation can show. The onboarding pages (Welcome, ModelSetup,
 * CompanionBind, PhoneSetup) are shown as the only entry of the stack; the others are pushed over
 * the chat or the personal agent.
 */
package com.pelberio.mika.ui

enum class Route {
    Chat,
    Personal,
    Welcome,
    ModelSetup,
    CompanionBind,
    PhoneSetup,
    Settings,
    Models,
    Usage,
    SpeechModel,
    About,
    License,
    Browser,
    Files,
    Memory,
    Run,
    Source,
    Plans,
    Teach,
    Screens,
    Calls,
}
