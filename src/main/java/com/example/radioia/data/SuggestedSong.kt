package com.example.radioia.data

// Representa la estructura de la respuesta proporcionada por la IA
data class SuggestedSong(
    val artist: String,
    val title: String
)
