/*
 * Builds a static, scrollable help screen with Jetpack Compose. HelpTab shows a heading and a
 * subtitle, then four GlassCard panels separated by 12 dp spacers. Each panel's body comes from
 * one of the internal card-content properties below. Each of those properties returns a BoxScope
 * receiver lambda holding a bold coloured title, a 6 dp gap and a white paragraph, so all four
 * cards share the same 14 sp / 12 sp type scale. No app state is read or shared, and the only
 * remembered value is the scroll position.
 */
package com.example.radioia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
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
import com.example.radioia.ui.theme.neonBlue
import com.example.radioia.ui.theme.neonPink
import com.example.radioia.ui.theme.neonPurple
import com.example.radioia.ui.theme.textMuted

@Composable
fun HelpTab() {
    // Padding comes before verticalScroll, so the 16 dp inset stays fixed around the viewport
    // while the content scrolls inside it. rememberScrollState keeps the scroll offset across
    // recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The heading and subtitle sit outside any card, and the subtitle's 16 dp bottom padding
        // separates them from the first card.
        Text("ℹ️ Guia da Rádio IA Jukebox", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(
            "Descubra como aproveitar ao máximo os recursos inovadores da plataforma de áudio.", 
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp), 
            color = textMuted, 
            fontSize = 12.sp
        )

        // Cards render in this fixed order: voice dedication, queue, request cooldown, then
        // moderation. Reordering these calls changes only the display order, since no card depends
        // on another.
        GlassCard(modifier = Modifier.fillMaxWidth(), content = ttsHelpCardContent)
        Spacer(Modifier.height(12.dp))
        GlassCard(modifier = Modifier.fillMaxWidth(), content = queueHelpCardContent)
        Spacer(Modifier.height(12.dp))
        GlassCard(modifier = Modifier.fillMaxWidth(), content = cooldownHelpCardContent)
        Spacer(Modifier.height(12.dp))
        GlassCard(modifier = Modifier.fillMaxWidth(), content = moderationHelpCardContent)
    }
}

/**
 * Declared as a property with a custom getter and no backing field, so the lambda expression is
 * evaluated on every read. Its receiver type matches the content parameter that HelpTab passes to
 * GlassCard.
 */
internal val ttsHelpCardContent: @Composable BoxScope.() -> Unit
    get() = {
        Column {
            Text("🎙️ Locução com IA (TTS)", color = neonPurple, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // A lineHeight of 18 sp on 12 sp text gives 1.5x line spacing for the long paragraph,
            // and every card uses the same pairing.
            Text(
                "Ao solicitar uma música, você pode escolher enviar uma dedicatória (abraço, beijo, alô, declaração de amor ou aniversário). Nossa Inteligência Artificial gerará uma fala em tempo real citando seu nome, o nome do seu amigo e o recado selecionado antes de a música começar a tocar para todos.",
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }

internal val queueHelpCardContent: @Composable BoxScope.() -> Unit
    get() = {
        Column {
            Text("📋 Fila de Reprodução Inteligente", color = neonBlue, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "Após fazer um pedido, o servidor busca automaticamente no YouTube e agenda o download paralelo. O status da fila atualiza em tempo real. Você pode acompanhar a posição em que a sua música está na fila diretamente no painel esquerdo ou na aba principal.",
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }

internal val cooldownHelpCardContent: @Composable BoxScope.() -> Unit
    get() = {
        Column {
            Text("⏱️ Regras de Limite (Cooldown)", color = neonPink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            // The one-minute limit and the per-song rule appear here only as help text, and
            // nothing in this file enforces them.
            Text(
                "Para manter a rádio democrática e evitar repetições, definimos um limite: a mesma música só pode ser pedida uma vez a cada 1 minuto no chat. No entanto, você pode pedir músicas diferentes uma após a outra sem qualquer tempo de espera!",
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }

internal val moderationHelpCardContent: @Composable BoxScope.() -> Unit
    get() = {
        Column {
            // This title uses an inline colour literal, while the other three cards use theme
            // colours.
            Text("🛡️ Moderação e Chat Seguro", color = Color(0xFF10B981), fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "Contamos com um filtro automático inteligente contra palavrões, xingamentos e palavras obscenas (incluindo tentativas de burlar com caracteres parecidos ou leetspeak). Caso detectado, a mensagem ou o pedido de música será bloqueado imediatamente.",
                color = Color.White,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
