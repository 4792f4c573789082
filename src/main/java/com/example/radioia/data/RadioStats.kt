/*
 * Listener and request totals, with song and requester lists that default to empty.
 */
package com.example.radioia.data

data class RadioStats(
    val peakListeners: Int,
    val totalRequests: Int,
    val topSongs: List<SongStat> = emptyList(),
    val topRequesters: List<RequesterStat> = emptyList()
)
