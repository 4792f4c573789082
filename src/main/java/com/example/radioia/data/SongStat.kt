package com.example.radioia.data

// Clase para almacenar el título de una canción y el número de veces que ha sido reproducida
data class SongStat(
    val title: String,
    val count: Int
)
