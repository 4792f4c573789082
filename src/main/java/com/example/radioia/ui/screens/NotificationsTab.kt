package com.example.radioia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radioia.ui.components.GlassCard
import com.example.radioia.ui.components.tvFocus
import com.example.radioia.ui.theme.neonPurple
import com.example.radioia.ui.theme.textMuted
import com.example.radioia.viewmodel.RadioViewModel

@Composable
fun NotificationsTab(viewModel: RadioViewModel) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "🔔 Notificações (${viewModel.unreadNotificationsCount} não lidas)",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { viewModel.markNotificationsRead() }, modifier = Modifier.tvFocus()) {
                    Text("Marcar como lidas", color = neonPurple, fontSize = 12.sp)
                }
            }
        }
        if (viewModel.notificationsList.isEmpty()) {
            item { Text("Nenhuma notificação.", color = textMuted, fontSize = 12.sp) }
        }
        items(viewModel.notificationsList) { notif ->
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                NotificationRowContent(isUnread = !notif.isRead, notif = notif)
            }
        }
    }
}
