/*
 * Decides which of four supported UI languages is active and builds a Context whose resources use
 * it. getActiveLocaleTag tries a tag saved by saveLocale in private preferences, then the per-app
 * locales set through the system on Android 13+, then the device configuration, and finally "en".
 * Every raw value goes through normalizeLocaleTag, so callers only ever see "en", "ru", "be" or
 * "kk". Other classes read strings in that language through localizedContext.
 */
package ru.dornerel.medily.alarm

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import java.util.Locale

object MedilyLocaleHelper {
    private const val PREFS_NAME = "medily_i18n_prefs"
    private const val KEY_APP_LOCALE = "app_locale"

    const val DEFAULT_LOCALE = "en"

    private fun prefs(context: Context): SharedPreferences =
        (context.applicationContext ?: context)
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getActiveLocaleTag(context: Context): String {
        try {
            val stored = prefs(context).getString(KEY_APP_LOCALE, null)
            // A stored tag wins outright: an unsupported stored value such as "de" becomes "en"
            // instead of falling through to the system settings.
            if (!stored.isNullOrBlank()) return normalizeLocaleOrDefault(stored)
        } catch (_: Throwable) {}

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val lm = context.getSystemService(LocaleManager::class.java)
                val appLocales = lm?.applicationLocales
                if (appLocales != null && !appLocales.isEmpty) {
                    for (i in 0 until appLocales.size()) {
                        val loc = appLocales.get(i) ?: continue
                        val tag = normalizeLocaleTag(loc.language)
                        if (tag != null) return tag
                    }
                }
            } catch (_: Throwable) {}
        }

        try {
            val configuration = context.resources?.configuration
            if (configuration != null) {
                val locales = configuration.locales

                // Locales are scanned in preference order, so a list of de-DE then ru-RU yields
                // "ru".
                for (i in 0 until locales.size()) {
                    val loc = locales.get(i) ?: continue
                    val tag = normalizeLocaleTag(loc.language)
                    if (tag != null) return tag
                }
            } else {
                val tag = normalizeLocaleTag(Locale.getDefault().language)
                if (tag != null) return tag
            }
        } catch (_: Throwable) {}

        return DEFAULT_LOCALE
    }

    fun normalizeLocaleOrDefault(raw: String?): String = normalizeLocaleTag(raw) ?: DEFAULT_LOCALE

    fun normalizeLocaleTag(raw: String?): String? {
        val base = raw?.trim()?.lowercase(Locale.US)?.replace('_', '-') ?: return null
        if (base.isEmpty()) return null
        // Only the language part counts, so " RU_ru " becomes "ru-ru" and then "ru". "by" and "kz"
        // are accepted as aliases, and any other language returns null.
        val lang = base.substringBefore('-')
        return when (lang) {
            "en" -> "en"
            "ru" -> "ru"
            "be", "by" -> "be"
            "kk", "kz" -> "kk"
            else -> null
        }
    }

    fun saveLocale(context: Context, localeTag: String?): String {
        val normalized = normalizeLocaleOrDefault(localeTag)
        try {
            // commit() writes synchronously, so the next getActiveLocaleTag sees the value. The
            // normalized tag is returned even if the write fails.
            prefs(context).edit().putString(KEY_APP_LOCALE, normalized).commit()
        } catch (_: Throwable) {}
        return normalized
    }

    fun resolveLocale(context: Context): Locale {
        return Locale.forLanguageTag(getActiveLocaleTag(context))
    }

    /**
     * Pins a copy of the current configuration to the single resolved locale. On any failure the
     * unchanged context is returned.
     */
    fun localizedContext(context: Context): Context {
        return try {
            val locale = resolveLocale(context)
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocale(locale)
            configuration.setLocales(LocaleList(locale))
            context.createConfigurationContext(configuration)
        } catch (_: Throwable) {
            context
        }
    }
}
