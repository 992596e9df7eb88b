/*
 * When the floating capsule shows: never, only while a task is running or needs the user, or
 * always (an idle pill when nothing runs). Stored by name in FeatureFlags.
 */
package com.pelberio.mika.capsule

enum class CapsuleMode {
    Off,
    Working,
    Always;

    companion object {
        val DEFAULT = Working
    }
}
