/*
 * Wraps a TextToSpeech engine that is created with the object and sets its language once the
 * engine reports ready. speakText sets the language again from its own argument on each call, so
 * the constructor's language matters only until the first speakText.
 */
package com.melneren.v2

import android.app.Activity
import android.speech.tts.TextToSpeech

import java.util.Locale

/** Reads text aloud with the platform's TextToSpeech, in the locale of a language name. */
class TTSHandler(activity: Activity, private val language: String) : TextToSpeech.OnInitListener {
    private val textToSpeech = TextToSpeech(activity, this)

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) textToSpeech.language = localeOf(language)
    }

    /**
     * Picks the first available locale whose English display language equals the name, ignoring
     * case, so "french" finds a French locale; an unknown name falls back to English.
     */
    private fun localeOf(language: String): Locale =
        Locale.getAvailableLocales().firstOrNull { it.getDisplayLanguage(Locale.ENGLISH).equals(language, true) }
            ?: Locale.ENGLISH

    fun speakText(text: String, language: String) {
        textToSpeech.language = localeOf(language)
        // QUEUE_FLUSH drops anything still being spoken or queued before this text starts.
        textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "result")
    }

    fun stopSpeech() {
        textToSpeech.stop()
    }
}
