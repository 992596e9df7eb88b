/*
 * The pages of Mika's own app that self-operation can open; the UI maps each one to its route.
 */
package com.pelberio.mika.core.self

/** One of the app's own pages. */
enum class SelfScreen { Chat, Settings, Memory, Plans, Browser, Models, Usage, Screens, About }
