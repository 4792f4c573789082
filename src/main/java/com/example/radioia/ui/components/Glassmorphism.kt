/*
 * Gives Compose screens a translucent glass-style card and a focus highlight for D-pad navigation.
 * GlassCard wraps a Material3 Card that paints no surface or shadow of its own, so its look comes
 * from the chosen border and the backgrounds stacked in an inner Box. tvFocus keeps a remembered
 * focus flag per element and redraws its border and tint whenever focus changes.
 */
package com.example.radioia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import com.example.radioia.ui.theme.glassBg
import com.example.radioia.ui.theme.glassBorder
import com.example.radioia.ui.theme.neonPink
import com.example.radioia.ui.theme.neonPurple

/**
 * The caller's modifier goes to the Card, so size, click or tvFocus modifiers apply outside the
 * border and the inner padding.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(16.dp),
    borderGlow: Boolean = false,
    content: @Composable BoxScope.() -> Unit
) {
    // With borderGlow the 1dp stroke runs a white, purple, pink, faint-white gradient along the
    // default diagonal of linearGradient; otherwise it is a flat glassBorder line.
    val borderStroke = if (borderGlow) {
        BorderStroke(
            1.dp,
            Brush.linearGradient(
                colors = listOf(
                    Color.White.copy(alpha = 0.25f),
                    neonPurple.copy(alpha = 0.4f),
                    neonPink.copy(alpha = 0.4f),
                    Color.White.copy(alpha = 0.1f)
                )
            )
        )
    } else {
        BorderStroke(1.dp, glassBorder)
    }

    // A transparent container and 0dp elevation keep the Card's own surface and shadow from
    // covering the glass layers.
    Card(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = borderStroke
    ) {
        // Both backgrounds come before padding, so they fill the whole card while the content is
        // inset by 16dp.
        Box(
            modifier = Modifier
                .background(
                    brush = Brush.verticalGradient(
                        listOf(
                            Color.White.copy(alpha = 0.08f),
                            Color.White.copy(alpha = 0.03f)
                        )
                    )
                )
                .background(glassBg)
                .padding(16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

/** Highlights the element with a border and tinted background while it has focus (TV / D-pad navigation). */
fun Modifier.tvFocus(
    shape: Shape = RoundedCornerShape(12.dp),
    color: Color = neonPurple,
    focusedAlpha: Float = 0.15f
): Modifier = composed {
    // composed gives each modified element its own remembered flag, which a plain Modifier factory
    // could not hold.
    var isFocused by remember { mutableStateOf(false) }
    // While unfocused, a 0dp transparent border and a transparent background draw nothing visible.
    this
        .onFocusChanged { isFocused = it.isFocused }
        .border(
            if (isFocused) BorderStroke(2.dp, color) else BorderStroke(0.dp, Color.Transparent),
            shape
        )
        .background(
            if (isFocused) color.copy(alpha = focusedAlpha) else Color.Transparent,
            shape
        )
}
