/*
 * Display names for the settings values shown in rows and radio lists: each app language in its
 * own script, the theme modes, the accent colours and the WeChat connection states.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.R
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.settings.ThemeAccent
import com.pelberio.mika.settings.ThemeMode
import com.pelberio.mika.wechat.WechatConnectionState

/** Languages are named in their own script, so a reader can find theirs whatever is set. */
fun languageLabel(language: AppLanguage): String = when (language) {
    AppLanguage.System -> tr(R.string.language_system_default)
    AppLanguage.SimplifiedChinese -> "简体中文"
    AppLanguage.TraditionalChinese -> "繁體中文"
    AppLanguage.Arabic -> "العربية"
    AppLanguage.Persian -> "فارسی"
    AppLanguage.English -> "English"
    AppLanguage.Japanese -> "日本語"
    AppLanguage.Korean -> "한국어"
    AppLanguage.Spanish -> "Español"
    AppLanguage.Portuguese -> "Português"
    AppLanguage.Russian -> "Русский"
    AppLanguage.Indonesian -> "Bahasa Indonesia"
}

fun appearanceLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.System -> tr(R.string.appearance_follow_system)
    ThemeMode.Light -> tr(R.string.appearance_light)
    ThemeMode.Dark -> tr(R.string.appearance_dark)
}

fun accentLabel(accent: ThemeAccent): String = when (accent) {
    ThemeAccent.Blue -> tr(R.string.accent_blue)
    ThemeAccent.Purple -> tr(R.string.accent_purple)
    ThemeAccent.Pink -> tr(R.string.accent_pink)
    ThemeAccent.Red -> tr(R.string.accent_red)
    ThemeAccent.Orange -> tr(R.string.accent_orange)
    ThemeAccent.Yellow -> tr(R.string.accent_yellow)
    ThemeAccent.Green -> tr(R.string.accent_green)
    ThemeAccent.Teal -> tr(R.string.accent_teal)
    ThemeAccent.Indigo -> tr(R.string.accent_indigo)
    ThemeAccent.Graphite -> tr(R.string.accent_graphite)
}

/** An unbound account reads as not set up whatever state the runtime reports. */
fun wechatStateLabel(state: WechatConnectionState, bound: Boolean): String =
    if (!bound) tr(R.string.wechat_state_not_set_up) else when (state) {
        WechatConnectionState.NeedsBinding -> tr(R.string.wechat_state_not_set_up)
        WechatConnectionState.Paused -> tr(R.string.wechat_state_paused)
        WechatConnectionState.Connecting -> tr(R.string.wechat_state_connecting)
        WechatConnectionState.Active -> tr(R.string.wechat_state_connected)
        WechatConnectionState.Failing -> tr(R.string.wechat_state_needs_attention)
    }
