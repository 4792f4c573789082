/*
 * Describes one broadcast item as Gson maps it from JSON: a song with its video and audio sources,
 * an optional dedication with a TTS clip and background, and duel, commercial or vignette flags.
 * Every property is nullable, so a missing key leaves it null.
 */
package com.example.radioia.data

import com.google.gson.annotations.SerializedName

/**
 * Where alternates are listed, Gson accepts either key spelling when reading, but writes only the
 * first name.
 */
data class TrackItem(
    val id: Int?,
    @SerializedName(value = "title", alternate = ["song_title"])
    val songTitle: String?,
    @SerializedName(value = "video_id", alternate = ["videoId"])
    val videoId: String?,
    @SerializedName("dedicated_to") val dedicatedTo: Int?,
    @SerializedName("dedication_type") val dedicationType: String?,
    @SerializedName("dedication_text") val dedicationText: String?,
    @SerializedName(value = "ttsUrl", alternate = ["tts_url"])
    val ttsUrl: String?,
    @SerializedName(value = "bgUrl", alternate = ["bg_url"])
    val bgUrl: String?,
    val duration: Int?, 
    val ttsDuration: Int?,
    @SerializedName(value = "audioUrl", alternate = ["audio_url"])
    val audioUrl: String?,
    @SerializedName(value = "audioExt", alternate = ["audio_ext"])
    val audioExt: String?,
    @SerializedName(value = "requestedBy", alternate = ["username", "requested_by"])
    val username: String?,
    val isDuel: Boolean? = false,
    val duelInfo: DuelInfo? = null,
    val isCommercial: Boolean? = false,
    val isVignette: Boolean? = false,
    val voiceoverInfo: VoiceoverInfo? = null
)
