package com.example.radioia.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radioia.ui.components.GlassCard
import com.example.radioia.ui.components.GlassTextField
import com.example.radioia.ui.components.NeonButton
import com.example.radioia.ui.components.tvFocus
import com.example.radioia.ui.theme.neonBlue
import com.example.radioia.ui.theme.neonPink
import com.example.radioia.ui.theme.neonPurple
import com.example.radioia.ui.theme.textMain
import com.example.radioia.ui.theme.textMuted
import com.example.radioia.viewmodel.RadioViewModel

/** Direct messages: the active conversations, or the open thread with its field. */
@Composable
fun MessagesCard(viewModel: RadioViewModel) {
    var text by remember { mutableStateOf("") }
    GlassCard(modifier = Modifier.fillMaxWidth().tvFocus()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            val unread = if (viewModel.unreadDmsCount > 0) " (${viewModel.unreadDmsCount} novas)" else ""
            Text("💬 Mensagens$unread", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(12.dp))
            val partner = viewModel.activeDmUser
            if (partner == null) {
                if (viewModel.activeConversations.isEmpty()) {
                    Text("Nenhuma conversa. Toque em um amigo para conversar.", color = textMuted, fontSize = 12.sp)
                }
                viewModel.activeConversations.forEach { conversation ->
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(conversation.username ?: "", color = Color.White, fontSize = 13.sp)
                            Text(conversation.lastMessage ?: "", color = textMuted, fontSize = 11.sp, maxLines = 1)
                        }
                        TextButton(onClick = { viewModel.selectDmUser(conversation) }) {
                            Text("Abrir", color = neonBlue, fontSize = 12.sp)
                        }
                        TextButton(onClick = { viewModel.deleteConversation(conversation.resolvedUserId()) }) {
                            Text("Apagar", color = neonPink, fontSize = 12.sp)
                        }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Conversa com ${partner.username ?: ""}", color = neonPurple, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    TextButton(onClick = { viewModel.selectDmUser(null) }) {
                        Text("Fechar", color = neonPink, fontSize = 12.sp)
                    }
                }
                viewModel.activeDmMessages.forEach { dm ->
                    val mine = dm.senderId != partner.resolvedUserId()
                    Text(
                        (if (mine) "Você: " else "${partner.username ?: ""}: ") + (dm.message ?: ""),
                        color = if (mine) neonBlue else textMain,
                        fontSize = 12.sp,
                        textAlign = if (mine) TextAlign.End else TextAlign.Start,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GlassTextField(text, { text = it }, "Mensagem", Modifier.weight(1f))
                    Spacer(modifier = Modifier.width(8.dp))
                    NeonButton("Enviar", onClick = {
                        viewModel.sendDmMessage(text)
                        text = ""
                    })
                }
            }
        }
    }
}
