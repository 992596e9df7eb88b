/*
 * What screens hold to take voice input: the engine that would run now and a way to start it.
 */
package com.pelberio.mika.voice

interface VoiceSource {
    /** The engine the current settings resolve to. */
    fun spec(): SpeechEngineSpec

    /** Opens a session; [language] is a BCP-47 tag, null for the app language. */
    fun start(language: String? = null): SpeechSession
}
