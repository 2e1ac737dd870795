package com.drasano.apktranslator.core

/** A TranslationEngine translates a single string from a source to a target language. */
interface TranslationEngine {
    val id: String
    val displayName: String

    /**
     * Translates one string per call from language from into language to.
     */
    fun translate(text: String, from: String, to: String): String
}
