/*
 * Server playback snapshot; the player manager pauses unless it is playing, has an item and is not
 * idle.
 */
package com.example.radioia.data

data class RadioState(
    val playing: Boolean,
    val phase: String, // "idle", "tts", "music"
    val item: TrackItem?,
    val elapsedMs: Long?,
    val totalDurationMs: Long?
)
