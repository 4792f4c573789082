/*
 * Shared colour values for the theme. The theme's colour scheme takes the accents and the
 * background. The glass fill and border are white at 5% and 12% alpha, so they lighten whatever
 * lies beneath them.
 */
package com.example.radioia.ui.theme

import androidx.compose.ui.graphics.Color

// Neon accents on a dark glass background; all text on it is white or muted.
val neonPurple = Color(0xFFA855F7)
val neonPink = Color(0xFFEC4899)
val neonBlue = Color(0xFF38BDF8)
val textMain = Color(0xFFE5E7EB)
val textMuted = Color(0xFF9CA3AF)
val glassBg = Color.White.copy(alpha = 0.05f)
val glassBorder = Color.White.copy(alpha = 0.12f)
val darkBackground = Color(0xFF0F0F1E)
