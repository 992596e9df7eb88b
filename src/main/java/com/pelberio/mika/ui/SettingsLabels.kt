/*
 * Display names for the settings values shown in rows and radio lists: each app language in its
 * own script, the theme modes, the accent colours and the WeChat connection states.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.settings.ThemeAccent
import com.pelberio.mika.settings.ThemeMode
import com.pelberio.mika.wechat.WechatConnectionState

/** Languages are named in their own script, so a reader can find theirs whatever is set. */
fun languageLabel(language: AppLanguage): String = when (language) {
    AppLanguage.System -> "System default"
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
    ThemeMode.System -> "Follow system"
    ThemeMode.Light -> "Light"
    ThemeMode.Dark -> "Dark"
}

fun accentLabel(accent: ThemeAccent): String = when (accent) {
    ThemeAccent.Blue -> "Blue"
    ThemeAccent.Purple -> "Purple"
    ThemeAccent.Pink -> "Pink"
    ThemeAccent.Red -> "Red"
    ThemeAccent.Orange -> "Orange"
    ThemeAccent.Yellow -> "Yellow"
    ThemeAccent.Green -> "Green"
    ThemeAccent.Teal -> "Teal"
    ThemeAccent.Indigo -> "Indigo"
    ThemeAccent.Graphite -> "Graphite"
}

/** An unbound account reads as not set up whatever state the runtime reports. */
fun wechatStateLabel(state: WechatConnectionState, bound: Boolean): String =
    if (!bound) "Not set up" else when (state) {
        WechatConnectionState.NeedsBinding -> "Not set up"
        WechatConnectionState.Paused -> "Paused"
        WechatConnectionState.Connecting -> "Connecting…"
        WechatConnectionState.Active -> "Connected"
        WechatConnectionState.Failing -> "Needs attention"
    }
