package com.example.radioia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.radioia.ui.components.GlassCard
import com.example.radioia.ui.theme.textMuted

@Composable
fun HelpTab() {
    // Padding is applied before verticalScroll, so the 16dp inset stays fixed around the scrolling
    // area rather than scrolling with the content. Inside verticalScroll, children get unbounded
    // height and cannot fill the height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("ℹ️ Guia da Rádio IA Jukebox", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            "Descubra como aproveitar ao máximo os recursos inovadores da plataforma de áudio.", 
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp), 
            color = textMuted, 
            fontSize = 12.sp
        )

        // Each help section sits in its own full-width card so all cards line up to the same
        // width.
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            FirstHelpSection()
        }
        // Spacers go only between cards, so the last card has no 12dp gap below it.
        Spacer(Modifier.height(12.dp))
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            SecondHelpSection()
        }
        Spacer(Modifier.height(12.dp))
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            ThirdHelpSection()
        }
        Spacer(Modifier.height(12.dp))
        GlassCard(modifier = Modifier.fillMaxWidth()) {
            FourthHelpSection()
        }
    }
}
