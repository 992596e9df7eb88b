/*
 * Which kind of target a tool's call acts on, so the irreversibility gate knows how to read it:
 * Interact targets are page elements named by ref or point (hover, drag, select, key, dialog).
 */
package com.pelberio.mika.core.risk

enum class GateTarget { Interact }
