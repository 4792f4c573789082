/*
 * Renders the inside of one notification card: a round badge with an emoji picked from the
 * notification type, then a text column with sender name, message, an optional dedicated-song line
 * and the timestamp. The isUnread flag changes two things: the badge tint and whether a small pink
 * dot shows beside the sender name. The function is a BoxScope extension, so it can only be called
 * from inside a Box, such as the surrounding card.
 */
package com.example.radioia.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.radioia.data.NotificationItem
import com.example.radioia.ui.theme.neonPink
import com.example.radioia.ui.theme.neonPurple
import com.example.radioia.ui.theme.textMain
import com.example.radioia.ui.theme.textMuted

// Content of the glass card shown for each notification
@Composable
internal fun BoxScope.NotificationRowContent(
    isUnread: Boolean,
    notif: NotificationItem
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Notification Icon based on type
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(
                    color = if (isUnread) neonPurple.copy(alpha = 0.15f) else Color.White.copy(alpha = 0.03f),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Matching is exact and case-sensitive on the raw type string, so any other value, for
            // example "Dedication" or a new type, falls through to the bell.
            val emoji = when (notif.type) {
                "friend_request" -> "🤝"
                "dedication" -> "🎁"
                "friend_accepted" -> "🎉"
                else -> "🔔"
            }
            Text(text = emoji, fontSize = 16.sp)
        }

        // Fixed 12dp gap between the 36dp badge and the text column.
        Spacer(modifier = Modifier.width(12.dp))

        // weight(1f) gives the column all the width left after the badge and the gap, so long
        // messages wrap inside the card instead of pushing it wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            // SpaceBetween puts the sender name at the left and the unread dot, when present, at
            // the far right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = notif.senderName,
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                if (isUnread) {
                    Box(
                        modifier = Modifier
                            .size(6.dp)
                            .background(neonPink, shape = CircleShape)
                    )
                }
            }

            Text(
                text = notif.message,
                modifier = Modifier.padding(top = 2.dp),
                color = textMain,
                fontSize = 12.sp
            )

            // If it is a music dedication, show the song name
            if (!notif.songTitle.isNullOrEmpty()) {
                Text(
                    text = "Música dedicada: \"${notif.songTitle}\"",
                    modifier = Modifier.padding(top = 4.dp),
                    color = neonPink,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // A null createdAt becomes an empty string, so the Text is still composed and keeps
            // its 4dp top padding. The value is shown exactly as stored, with no date formatting.
            Text(
                text = notif.createdAt ?: "",
                modifier = Modifier.padding(top = 4.dp),
                color = textMuted,
                fontSize = 9.sp
            )
        }
    }
}
