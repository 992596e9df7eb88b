/*
 * The pages of the settings area. SettingsScreen keeps the current one in saveable state and
 * draws the matching page; Home is the settings list itself.
 */
package com.pelberio.mika.ui

enum class SettingsPage {
    Home,
    PhoneOps,
    Calls,
    Wechat,
    AppAccess,
    DuringWork,
    Capsule,
    Notifications,
    Language,
    Recommendations,
    CompanionHub,
    Advanced,
    Sandbox,
    Recovery,
    SelfCheck,
    ComputerAccess,
    McpServers,
    Root,
    Developer,
    RunStats,
}
