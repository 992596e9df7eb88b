/*
 * What the phone's own speech recogniser offers: whether one exists, whether it runs on the
 * device, and whether it has been answering (the silent flag from SpeechSettings). Also lists the
 * installed recognition services in the order to try them, and turns app languages into the
 * speech tags and ISO codes the engines take.
 */
package com.pelberio.mika.voice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.pelberio.mika.i18n.AppLanguage
import java.util.Locale

data class SystemCapability(
    val available: Boolean,
    val onDevice: Boolean,
    /** False once recent starts went unanswered. */
    val responsive: Boolean,
) {
    val usable: Boolean get() = available && responsive
}

object SystemSpeech {
    /** [silentWins]: the recogniser was recorded as not answering, so it counts as unresponsive. */
    fun capability(context: Context, silentWins: Boolean): SystemCapability {
        val onDevice = Build.VERSION.SDK_INT >= 31 &&
            runCatching { SpeechRecognizer.isOnDeviceRecognitionAvailable(context) }.getOrDefault(false)
        val available = onDevice || runCatching { SpeechRecognizer.isRecognitionAvailable(context) }.getOrDefault(false)
        return SystemCapability(available = available, onDevice = onDevice, responsive = !silentWins)
    }

    /** The installed recognition services. */
    fun services(context: Context): List<ComponentName> =
        context.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
            .mapNotNull { it.serviceInfo?.let { s -> ComponentName(s.packageName, s.name) } }

    /**
     * The services to try in order; null stands for the system default. A [preferred] service
     * (the last one that answered, flattened) goes first, otherwise the default does.
     */
    fun attempts(services: List<ComponentName>, preferred: String?): List<ComponentName?> {
        val first = preferred?.let { ComponentName.unflattenFromString(it) }?.takeIf { it in services }
        return if (first != null) listOf<ComponentName?>(first) + services.filter { it != first }
        else listOf<ComponentName?>(null) + services
    }

    /** The app language as a region-qualified tag; the phone's locale for System. */
    fun speechTag(language: AppLanguage): String = language.speechTag ?: Locale.getDefault().toLanguageTag()

    /** The ISO 639-1 part of [tag], e.g. "zh" for "zh-CN"; null when there is none. */
    fun isoCode(tag: String): String? = Locale.forLanguageTag(tag).language.takeIf { it.isNotEmpty() }
}
