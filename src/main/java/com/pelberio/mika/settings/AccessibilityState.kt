/*
 * Where Mika's accessibility service stands: running, switched on in system settings but not
 * (yet) running, or off.
 */
package com.pelberio.mika.settings

enum class AccessibilityState { On, EnabledNotRunning, Off }
