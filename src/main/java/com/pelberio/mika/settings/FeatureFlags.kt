/*
 * The app's persisted switches and small preferences in one SharedPreferences file: quit state,
 * the capsule's mode, look and position, the during-work and capability switches, the developer
 * speed flags and the appearance. Values that running components follow (quit, capsule mode,
 * idle opacity, card scale) are also published as flows; the others are read when needed.
 */
package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.capsule.CapsuleCardScale
import com.pelberio.mika.capsule.CapsuleDock
import com.pelberio.mika.capsule.CapsuleIdleOpacity
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.capsule.DockSide
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.cap.phone.OperatingPace
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the app's persisted switches and preferences in one private SharedPreferences file, handed
 * out as a single per-process instance by get(). Every setter writes its key with apply(). For the
 * values mirrored in a MutableStateFlow (quit, capsule mode, idle opacity, card scale and the
 * three appearance values), the setter then also updates that flow, so observers see the change
 * without rereading preferences. All other values are read straight from preferences on each call.
 * Stored enum names go back through enumOf, so a missing or unknown name gives a default instead
 * of an error.
 */
class FeatureFlags private constructor(private val prefs: SharedPreferences) {

    /**
     * The flows are seeded from preferences once, at construction. After that only this class's
     * setters move them, so a write to the same keys through another SharedPreferences editor
     * would not reach observers.
     */
    private val quit = MutableStateFlow(prefs.getBoolean(QUIT, false))
    private val mode = MutableStateFlow(enumOf(prefs.getString(CAPSULE_MODE, null), CapsuleMode.DEFAULT))
    private val idleOpacity =
        MutableStateFlow(enumOf(prefs.getString(CAPSULE_IDLE_OPACITY, null), CapsuleIdleOpacity.DEFAULT))
    private val cardScale =
        MutableStateFlow(enumOf(prefs.getString(CAPSULE_CARD_SCALE, null), CapsuleCardScale.DEFAULT))

    // ── Quit ─────────────────────────────────────────────────────────────────────

    fun quitRequested(): Boolean = quit.value
    /**
     * asStateFlow hands readers a read-only view; only setQuitRequested changes the value.
     */
    fun quitChanges(): Flow<Boolean> = quit.asStateFlow()

    /**
     * apply() saves to disk in the background while the flow changes at once, so a quitChanges
     * collector can see the new value before the file is written.
     */
    fun setQuitRequested(on: Boolean) {
        prefs.edit().putBoolean(QUIT, on).apply()
        quit.value = on
    }

    // ── Capsule ──────────────────────────────────────────────────────────────────

    /** Property form of [capsuleMode] / [setCapsuleMode]. */
    var capsuleMode: CapsuleMode
        get() = mode.value
        /**
         * The JvmName keeps this setter from clashing on the JVM with setCapsuleMode(CapsuleMode),
         * which has the same signature.
         */
        @JvmName("assignCapsuleMode") set(value) = setCapsuleMode(value)

    fun capsuleMode(): CapsuleMode = mode.value
    fun capsuleModeChanges(): Flow<CapsuleMode> = mode.asStateFlow()

    /**
     * The constant's name is stored, not its ordinal, so reordering CapsuleMode keeps saved
     * choices; a removed name falls back to CapsuleMode.DEFAULT on the next start.
     */
    fun setCapsuleMode(value: CapsuleMode) {
        prefs.edit().putString(CAPSULE_MODE, value.name).apply()
        mode.value = value
    }

    fun capsuleIdleOpacity(): CapsuleIdleOpacity = idleOpacity.value
    fun capsuleIdleOpacityChanges(): Flow<CapsuleIdleOpacity> = idleOpacity.asStateFlow()

    fun setCapsuleIdleOpacity(value: CapsuleIdleOpacity) {
        prefs.edit().putString(CAPSULE_IDLE_OPACITY, value.name).apply()
        idleOpacity.value = value
    }

    fun capsuleCardScale(): CapsuleCardScale = cardScale.value
    fun capsuleCardScaleChanges(): Flow<CapsuleCardScale> = cardScale.asStateFlow()

    fun setCapsuleCardScale(value: CapsuleCardScale) {
        prefs.edit().putString(CAPSULE_CARD_SCALE, value.name).apply()
        cardScale.value = value
    }

    /** Property form of [capsuleDock] / [setCapsuleDock]. */
    var capsuleDock: CapsuleDock
        get() = capsuleDock()
        /**
         * Same clash avoidance as capsuleMode. The dock has no flow, so a reader must call
         * capsuleDock() again to see a change.
         */
        @JvmName("assignCapsuleDock") set(value) = setCapsuleDock(value)

    /** The side the capsule docks to and its height there as a fraction of the screen. */
    fun capsuleDock(): CapsuleDock = CapsuleDock(
        side = enumOf(prefs.getString(DOCK_SIDE, null), DockSide.Right),
        fraction = prefs.getFloat(DOCK_FRACTION, 0.5f),
    )

    /**
     * Side and fraction share one editor and one apply(), so they are saved together; for example
     * CapsuleDock(Left, 0.25f) stores "Left" and 0.25.
     */
    fun setCapsuleDock(dock: CapsuleDock) {
        prefs.edit().putString(DOCK_SIDE, dock.side.name).putFloat(DOCK_FRACTION, dock.fraction).apply()
    }

    /** Where the card's centre sits, as a fraction of its panel; centred by default. */
    fun capsuleCardFraction(): Float = prefs.getFloat(CARD_FRACTION, 0.5f)

    /**
     * The fraction is stored as given, with no clamping here.
     */
    fun setCapsuleCardFraction(fraction: Float) {
        prefs.edit().putFloat(CARD_FRACTION, fraction).apply()
    }

    // ── Home and during work ─────────────────────────────────────────────────────

    fun personalStart(): Boolean = prefs.getBoolean(PERSONAL_START, false)
    /**
     * Goes through the private putBoolean helper, like the other plain switches.
     */
    fun setPersonalStart(on: Boolean) = putBoolean(PERSONAL_START, on)

    /**
     * Reads 2 when nothing was ever stored.
     */
    fun parallelMax(): Int = prefs.getInt(PARALLEL_MAX, 2)
    fun setParallelMax(max: Int) = prefs.edit().putInt(PARALLEL_MAX, max).apply()

    fun keepScreenOn(): Boolean = prefs.getBoolean(KEEP_SCREEN_ON, true)
    fun setKeepScreenOn(on: Boolean) = putBoolean(KEEP_SCREEN_ON, on)

    /** Whether the app the agent is working in is muted while it works. */
    fun muteTarget(): Boolean = prefs.getBoolean(MUTE_TARGET, false)
    fun setMuteTarget(on: Boolean) = putBoolean(MUTE_TARGET, on)

    /**
     * With nothing stored, the first declared OperatingPace constant is the default, so reordering
     * that enum changes the default pace.
     */
    fun operatingPace(): OperatingPace =
        enumOf(prefs.getString(OPERATING_PACE, null), OperatingPace.entries.first())

    fun setOperatingPace(pace: OperatingPace) = prefs.edit().putString(OPERATING_PACE, pace.name).apply()

    /** Steps a task may take; null means no limit. */
    fun taskStepLimit(): Int? = if (prefs.contains(STEP_LIMIT)) prefs.getInt(STEP_LIMIT, 0) else null

    /**
     * Null removes the key, and taskStepLimit uses contains() to tell "no limit" from a number. A
     * stored 0 therefore reads back as 0, not null.
     */
    fun setTaskStepLimit(limit: Int?) {
        prefs.edit().apply { if (limit == null) remove(STEP_LIMIT) else putInt(STEP_LIMIT, limit) }.apply()
    }

    /** Tokens one task may use; null means no budget. */
    fun taskTokenBudget(): Long? = if (prefs.contains(TOKEN_BUDGET)) prefs.getLong(TOKEN_BUDGET, 0) else null

    /**
     * Same remove-for-null rule as the step limit, with a Long value.
     */
    fun setTaskTokenBudget(budget: Long?) {
        prefs.edit().apply { if (budget == null) remove(TOKEN_BUDGET) else putLong(TOKEN_BUDGET, budget) }.apply()
    }

    // ── Capabilities ─────────────────────────────────────────────────────────────

    fun selfConfig(): Boolean = prefs.getBoolean(SELF_CONFIG, false)
    fun setSelfConfig(on: Boolean) = putBoolean(SELF_CONFIG, on)

    fun selfOperate(): Boolean = prefs.getBoolean(SELF_OPERATE, false)
    fun setSelfOperate(on: Boolean) = putBoolean(SELF_OPERATE, on)

    fun pipOperate(): Boolean = prefs.getBoolean(PIP_OPERATE, false)
    fun setPipOperate(on: Boolean) = putBoolean(PIP_OPERATE, on)

    fun externalSchedule(): Boolean = prefs.getBoolean(EXTERNAL_SCHEDULE, false)
    fun setExternalSchedule(on: Boolean) = putBoolean(EXTERNAL_SCHEDULE, on)

    /**
     * All five capability switches default to off until set.
     */
    fun remoteAgentMcp(): Boolean = prefs.getBoolean(REMOTE_AGENT_MCP, false)
    fun setRemoteAgentMcp(on: Boolean) = putBoolean(REMOTE_AGENT_MCP, on)

    // ── Developer ────────────────────────────────────────────────────────────────

    /** Each speed switch is stored on its own; a missing one keeps SpeedFlags' default. */
    fun speedFlags(): SpeedFlags {
        // A default SpeedFlags supplies each fallback, so a key that was never written reads as
        // SpeedFlags' own default rather than false.
        val d = SpeedFlags()
        return SpeedFlags(
            parallelTasks = prefs.getBoolean(SPEED_PARALLEL, d.parallelTasks),
            inlineScreen = prefs.getBoolean(SPEED_INLINE_SCREEN, d.inlineScreen),
            adaptiveVision = prefs.getBoolean(SPEED_ADAPTIVE_VISION, d.adaptiveVision),
        )
    }

    /**
     * The three switches are written in one apply(). After the first save, all of them are stored
     * explicitly and no longer follow SpeedFlags' defaults.
     */
    fun setSpeed(speed: SpeedFlags) {
        prefs.edit()
            .putBoolean(SPEED_PARALLEL, speed.parallelTasks)
            .putBoolean(SPEED_INLINE_SCREEN, speed.inlineScreen)
            .putBoolean(SPEED_ADAPTIVE_VISION, speed.adaptiveVision)
            .apply()
    }

    // ── Appearance ───────────────────────────────────────────────────────────────

    var themeMode: ThemeMode
        get() = enumOf(prefs.getString(THEME_MODE, null), ThemeMode.System)
        set(value) {
            // The name is written first and then pushed into themeModeState for observers; the
            // getter itself always rereads preferences.
            prefs.edit().putString(THEME_MODE, value.name).apply()
            themeModeState.value = value
        }

    /**
     * There is no accent getter; the current accent is read from themeAccentState.
     */
    fun setThemeAccent(accent: ThemeAccent) {
        prefs.edit().putString(THEME_ACCENT, accent.name).apply()
        themeAccentState.value = accent
    }

    fun setSkin(skin: SkinSpec) {
        // The lambda apply is Kotlin's scope function configuring the editor, and the trailing
        // apply() saves it. A null hue removes the key, so skinState reads it back as null.
        prefs.edit().putBoolean(SKIN_ACTIVE, skin.active).apply {
            val hue = skin.accentHue
            if (hue == null) remove(SKIN_HUE) else putFloat(SKIN_HUE, hue)
        }.apply()
        skinState.value = skin
    }

    /** The appearance values as they change, for the settings page and the theme to observe. */
    val themeModeState = MutableStateFlow(themeMode)
    /**
     * Blue is used when nothing, or a name matching no constant, is stored.
     */
    val themeAccentState = MutableStateFlow(enumOf(prefs.getString(THEME_ACCENT, null), ThemeAccent.Blue))
    /**
     * The hue is read only when its key exists, so an absent hue stays null instead of becoming
     * 0f.
     */
    val skinState = MutableStateFlow(
        SkinSpec(
            active = prefs.getBoolean(SKIN_ACTIVE, false),
            accentHue = if (prefs.contains(SKIN_HUE)) prefs.getFloat(SKIN_HUE, 0f) else null,
        ),
    )

    private fun putBoolean(key: String, on: Boolean) = prefs.edit().putBoolean(key, on).apply()

    companion object {
        // The preference keys. Renaming one strands the value saved under the old key, and that
        // setting then reads as its default.
        private const val PREFS = "feature_flags"
        private const val QUIT = "quit_requested"
        private const val CAPSULE_MODE = "capsule_mode"
        private const val CAPSULE_IDLE_OPACITY = "capsule_idle_opacity"
        private const val CAPSULE_CARD_SCALE = "capsule_card_scale"
        private const val DOCK_SIDE = "capsule_dock_side"
        private const val DOCK_FRACTION = "capsule_dock_fraction"
        private const val CARD_FRACTION = "capsule_card_fraction"
        private const val PERSONAL_START = "personal_start"
        private const val PARALLEL_MAX = "parallel_max"
        private const val KEEP_SCREEN_ON = "keep_screen_on"
        private const val MUTE_TARGET = "mute_target"
        private const val OPERATING_PACE = "operating_pace"
        private const val STEP_LIMIT = "task_step_limit"
        private const val TOKEN_BUDGET = "task_token_budget"
        private const val SELF_CONFIG = "self_config"
        private const val SELF_OPERATE = "self_operate"
        private const val PIP_OPERATE = "pip_operate"
        private const val EXTERNAL_SCHEDULE = "external_schedule"
        private const val REMOTE_AGENT_MCP = "remote_agent_mcp"
        private const val SPEED_PARALLEL = "speed_parallel_tasks"
        private const val SPEED_INLINE_SCREEN = "speed_inline_screen"
        private const val SPEED_ADAPTIVE_VISION = "speed_adaptive_vision"
        private const val THEME_MODE = "theme_mode"
        private const val THEME_ACCENT = "theme_accent"
        private const val SKIN_ACTIVE = "skin_active"
        private const val SKIN_HUE = "skin_accent_hue"

        // Volatile so a thread that skips the synchronized block still sees a fully constructed
        // instance.
        @Volatile private var instance: FeatureFlags? = null

        /** One instance per process, so every reader sees the same flows. */
        fun get(context: Context): FeatureFlags = instance ?: synchronized(this) {
            // The second check inside the lock stops two threads that both saw null from each
            // creating an instance with separate flows.
            instance ?: FeatureFlags(
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            ).also { instance = it }
        }

        /** A stored name that no longer matches a constant falls back to [default]. */
        private inline fun <reified E : Enum<E>> enumOf(name: String?, default: E): E =
            enumValues<E>().firstOrNull { it.name == name } ?: default
    }
}
