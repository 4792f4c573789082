package com.example.radioia.data

import com.google.gson.annotations.SerializedName

/**
 * Estructuras de Datos de Red (DTOs)
 *
 * Representan los objetos JSON que devuelve el backend.
 * Se utiliza @SerializedName para mapear los nombres de los campos.
 */

//Representa la estructura de una notificación por parte del socket
data class SocketNotification(
    val id: Int,
    val type: String,
    val message: String,
    @SerializedName("song_title") val songTitle: String?,
    @SerializedName("is_read") val isRead: Int,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("sender_username") val senderUsername: String?
)
