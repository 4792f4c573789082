/*
 * Builds one fixed dark Material 3 scheme from the neon palette and wraps content in it. There is
 * no light variant and no dynamic colour, so every caller gets the same scheme.
 */
package com.example.radioia.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Surface and background share one colour, so surfaces don't stand apart from the page.
 */
private val RadioiaColors = darkColorScheme(
    primary = neonPurple,
    secondary = neonPink,
    tertiary = neonBlue,
    background = darkBackground,
    surface = darkBackground,
    onPrimary = Color.White,
    onSecondary = Color.White,
    onBackground = Color.White,
    onSurface = Color.White
)

/** The app's dark theme: every screen's text is white on the dark background. */
@Composable
fun RadioiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = RadioiaColors, content = content)
}
