package com.example.radioia.data

import com.google.gson.annotations.SerializedName

//Representa los datos de las canciones que se han reproducido anteriormente
data class SocketHistory(
    val id: Int,
    @SerializedName("song_title") val songTitle: String,
    @SerializedName("video_id") val videoId: String,
    @SerializedName("dedication_type") val dedicationType: String?,
    @SerializedName("dedication_text") val dedicationText: String?,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("dedicated_to_username") val dedicatedToUsername: String?
)
