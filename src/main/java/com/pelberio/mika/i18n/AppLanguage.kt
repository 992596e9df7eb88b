/*
 * Stores and applies the user's chosen app language. On API 33+ the choice lives in the platform
 * LocaleManager. On older systems it is kept in a private SharedPreferences entry and cached in
 * memory. It is applied there by setting the default Locale, wrapping contexts with a
 * configuration, and recreating the current activity. fromTag maps any stored tag back to an enum
 * entry. resources builds Resources for the selected locales and reuses the last one built.
 */
package com.pelberio.mika.i18n

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.icu.util.ULocale
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * User-selectable app language. [tag] is the language tag applied to the app
 * (null for System), [speechTag] its region-qualified form.
 */
enum class AppLanguage(val tag: String?, val speechTag: String?) {
    System(null, null),
    SimplifiedChinese("zh-Hans", "zh-CN"),
    TraditionalChinese("zh-Hant", "zh-TW"),
    Arabic("ar", "ar-MA"),
    Persian("fa", "fa-IR"),
    English("en", "en-US"),
    Japanese("ja", "ja-JP"),
    Korean("ko", "ko-KR"),
    Spanish("es", "es-ES"),
    Portuguese("pt", "pt-BR"),
    Russian("ru", "ru-RU"),
    Indonesian("id", "id-ID");

    /** Language part of [tag], e.g. "zh" for zh-Hans; null for System.
     *  Normalized to the modern code (e.g. "in" becomes "id"). */
    val language: String? get() = tag?.let { modernCode(Locale.forLanguageTag(it).language) }

    companion object {
        private const val PREFS = "app_language"
        private const val KEY_TAG = "tag"

        // On API 33+ the per-app locale is managed by LocaleManager; older
        // systems use our own preference.
        private val systemManaged get() = Build.VERSION.SDK_INT >= 33

        // Cached legacy preference.
        @Volatile private var legacyLoaded = false
        /**
         * A null value means System or not yet read; legacyLoaded tells these two cases apart.
         */
        @Volatile private var legacyTag: String? = null

        /** The language the user picked; System when none is set. */
        fun current(context: Context): AppLanguage {
            val tag = if (systemManaged) {
                context.getSystemService(LocaleManager::class.java)!!
                    .applicationLocales.takeUnless { it.isEmpty }
                    ?.get(0)?.toLanguageTag()
            } else {
                legacy(context)
            }
            return fromTag(tag)
        }

        /** Maps any Chinese tag to one of the two variants by its script; a
         *  tag without a script uses ICU's likely-subtag data. */
        fun fromTag(tag: String?): AppLanguage = fromTag(tag) { ULocale.addLikelySubtags(ULocale.forLanguageTag(it)).script }

        // likelyScript supplies the script for a tag that has none.
        internal fun fromTag(tag: String?, likelyScript: (String) -> String): AppLanguage {
            // A null or empty tag means no per-app choice, so the result is System.
            if (tag.isNullOrEmpty()) return System
            val locale = Locale.forLanguageTag(tag)
            val language = modernCode(locale.language)
            if (language == "zh") {
                // Example: "zh-TW" has no script, the likely script is "Hant", and the result is
                // TraditionalChinese; a bare "zh" resolves to Hans. Any script other than Hant
                // gives SimplifiedChinese.
                val script = if (locale.script.isNotEmpty()) locale.script else likelyScript(tag)
                return if (script == "Hant") TraditionalChinese else SimplifiedChinese
            }
            // Example: "in-ID" normalizes to "id" and gives Indonesian. A language with no entry,
            // such as "de", falls back to English. System is skipped because its tag is null.
            return entries.firstOrNull { it.tag != null && it.language == language } ?: English
        }

        // Maps deprecated ISO 639 codes to their modern form.
        internal fun modernCode(language: String): String = when (language) {
            "in" -> "id"
            "iw" -> "he"
            "ji" -> "yi"
            else -> language
        }

        fun set(context: Context, language: AppLanguage) {
            if (systemManaged) {
                context.getSystemService(LocaleManager::class.java)!!.applicationLocales =
                    language.tag?.let { LocaleList.forLanguageTags(it) } ?: LocaleList.getEmptyLocaleList()
            } else {
                context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().putString(KEY_TAG, language.tag).commit()
                // The in-memory copy is updated directly because legacy() reads the preference
                // only once.
                legacyTag = language.tag
                legacyLoaded = true
                // Drops the previous Resources so the next resources() call builds them for the
                // new tag.
                cached = null
                applyDefaultLocale(context)
                // The default locale is set first so the recreated activity starts with the new
                // language.
                activity(context)?.recreate()
            }
        }

        /** On the legacy path, sets the default locale to the persisted
         *  language, or to the system locale when none is set. */
        fun applyDefaultLocale(context: Context) {
            if (systemManaged) return
            // When nothing is stored, the system configuration's locales are used, which restores
            // the device language after an earlier override.
            val locales = legacyLocales(context) ?: Resources.getSystem().configuration.locales
            Locale.setDefault(locales.get(0))
        }

        /** On the legacy path, returns a context configured with the persisted
         *  language; otherwise returns [base] unchanged. */
        fun wrap(base: Context): Context {
            // Returns base unchanged on API 33+ or when no language is stored.
            val locales = legacyLocales(base) ?: return base
            return base.createConfigurationContext(Configuration().apply { setLocales(locales) })
        }

        // Last resolved tag and its resources.
        @Volatile private var cached: Pair<String, Resources>? = null

        // Resources for the selected language; the app's own resources when
        // none is selected.
        fun resources(app: Context): Resources {
            val tag = if (systemManaged) {
                app.getSystemService(LocaleManager::class.java)!!
                    .applicationLocales.takeUnless { it.isEmpty }?.toLanguageTags()
            } else {
                legacy(app)
            }
            if (tag == null) return app.resources
            // The cache holds a single entry and is reused only when the tag string matches
            // exactly.
            cached?.let { (key, res) -> if (key == tag) return res }
            val resources = app.createConfigurationContext(
                Configuration().apply { setLocales(LocaleList.forLanguageTags(tag)) }
            ).resources
            cached = tag to resources
            return resources
        }

        private fun legacyLocales(context: Context): LocaleList? {
            if (systemManaged) return null
            return legacy(context)?.let { LocaleList.forLanguageTags(it) }
        }

        private fun legacy(context: Context): String? {
            // Reads the preference once; later calls return the in-memory value that set() keeps
            // current.
            if (!legacyLoaded) {
                legacyTag = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_TAG, null)
                legacyLoaded = true
            }
            return legacyTag
        }

        private fun activity(context: Context): Activity? {
            var c: Context? = context
            // Follows baseContext links until an Activity is found; an application context ends at
            // a non-wrapper and yields null.
            while (c is ContextWrapper) {
                if (c is Activity) return c
                c = c.baseContext
            }
            return null
        }
    }
}
