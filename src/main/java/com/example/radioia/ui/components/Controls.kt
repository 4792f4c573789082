package com.example.radioia.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radioia.ui.theme.neonPurple
import com.example.radioia.ui.theme.textMuted

/** A one-line field in the screens' style: white text, muted placeholder, neon border on focus. */
@Composable
fun GlassTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    password: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.tvFocus(),
        placeholder = { Text(placeholder, color = textMuted, fontSize = 12.sp) },
        maxLines = 1,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedBorderColor = neonPurple,
            unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
        )
    )
}

/** A card's bold title, with the gap below it. */
@Composable
fun CardTitle(text: String, color: Color = Color.White) {
    Text(text, color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    Spacer(modifier = Modifier.height(8.dp))
}

/** A filled button with white text, as SocialTab's Adicionar and Bloquear. */
@Composable
fun NeonButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, color: Color = neonPurple) {
    Button(
        onClick = onClick,
        modifier = modifier.height(44.dp).tvFocus(),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        Text(text, color = Color.White, fontSize = 13.sp)
    }
}
