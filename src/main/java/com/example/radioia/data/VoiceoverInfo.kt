/*
 * Pairs voiceover text and file with whether and when it triggered.
 */
package com.example.radioia.data

data class VoiceoverInfo(
    val text: String?,
    val file: String?,
    val triggered: Boolean = false,
    val triggerTime: Int? = null
)
