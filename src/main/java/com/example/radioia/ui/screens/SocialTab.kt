/*
 * Builds a social screen with three panels: a friends card, a blocked-users card and a messages
 * card, all reading from and calling into one RadioViewModel. SocialTab owns the text of the two
 * name fields and hands each card its current value plus a setter, so the friends and blocked
 * cards hold no text state of their own. Each of those two cards pairs an input row, whose button
 * sends the typed name to the view-model and then clears the field, with a list read from the
 * view-model on every composition. Adding and blocking act on the typed name, while the row
 * buttons act on user ids.
 */
package com.example.radioia.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radioia.data.DMConversation
import com.example.radioia.ui.components.GlassCard
import com.example.radioia.ui.components.tvFocus
import com.example.radioia.ui.theme.neonPink
import com.example.radioia.ui.theme.neonPurple
import com.example.radioia.ui.theme.textMuted
import com.example.radioia.viewmodel.RadioViewModel

/**
 * Chooses a layout from the current orientation. The card contents are the same in both layouts;
 * only the arrangement and order differ. Landscape puts friends and messages on the left and
 * blocked users on the right, while portrait stacks friends, then blocked users, then messages.
 */
@Composable
fun SocialTab(viewModel: RadioViewModel) {
    // Both field texts are remembered here, above the orientation branch, so the same two
    // variables feed whichever layout is composed and the cards only receive a value and a setter.
    var searchFriendName by remember { mutableStateOf("") }
    var searchBlockName by remember { mutableStateOf("") }

    val config = LocalConfiguration.current
    // Any orientation value other than landscape, including undefined, takes the portrait branch.
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // LocalConfiguration is a composition local, so a configuration change recomposes SocialTab
    // and can switch between these branches.
    if (isLandscape) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each column gets weight 1f, so the two split the width equally. Each also has its
            // own rememberScrollState, so they scroll independently, and fillMaxHeight bounds each
            // scroll viewport to the row height.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
            ) {
                AmigosCard(viewModel, searchFriendName, onSearchFriendNameChange = { searchFriendName = it })
                Spacer(modifier = Modifier.height(16.dp))
                // MessagesCard takes only the view-model; a friend tapped in AmigosCard reaches it
                // through selectDmUser, not through a parameter.
                MessagesCard(viewModel)
            }
            // The right column holds only the blocked card, and its scroll position is separate
            // from the left column's.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
            ) {
                BloqueadosCard(viewModel, searchBlockName, onSearchBlockNameChange = { searchBlockName = it })
            }
        }
    } else {
        // In portrait a single scroll state moves all three cards together. The padding comes
        // before verticalScroll, so it stays fixed around the scrolling area instead of scrolling
        // with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            AmigosCard(viewModel, searchFriendName, onSearchFriendNameChange = { searchFriendName = it })
            Spacer(modifier = Modifier.height(16.dp))
            BloqueadosCard(viewModel, searchBlockName, onSearchBlockNameChange = { searchBlockName = it })
            Spacer(modifier = Modifier.height(16.dp))
            MessagesCard(viewModel)
        }
    }
}

/**
 * Shows an input row for adding a friend by name and a height-capped list of friends. The field
 * text is hoisted, so the card reads searchFriendName and reports every edit through
 * onSearchFriendNameChange.
 */
@Composable
fun AmigosCard(
    viewModel: RadioViewModel,
    searchFriendName: String,
    onSearchFriendNameChange: (String) -> Unit
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth().tvFocus()
    ) {
        Column {
            Text(
                text = "👥 Seus Amigos",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = searchFriendName,
                    onValueChange = onSearchFriendNameChange,
                    modifier = Modifier.weight(1f).tvFocus(),
                    placeholder = { Text("Nome do amigo", color = textMuted, fontSize = 12.sp) },
                    maxLines = 1,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = neonPurple,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Whitespace-only input is ignored: "   " trims to empty and nothing is sent. Any
                // other text goes to addFriend untrimmed, so " ana " is passed with its spaces,
                // and the field is cleared right after.
                Button(
                    onClick = {
                        if (searchFriendName.trim().isNotEmpty()) {
                            viewModel.addFriend(searchFriendName)
                            onSearchFriendNameChange("")
                        }
                    },
                    modifier = Modifier.height(48.dp).tvFocus(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = neonPurple)
                ) {
                    Text("Adicionar", color = Color.White)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // This is read during composition, so the rows follow friendsList as the view-model
            // updates it.
            val friends = viewModel.friendsList
            // An empty list shows a hint line in place of the list, so the LazyColumn is never
            // composed with zero rows.
            if (friends.isEmpty()) {
                Text(
                    text = "Sua lista de amigos está vazia. Adicione alguém acima!",
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = textMuted,
                    fontSize = 12.sp
                )
            } else {
                // This LazyColumn sits inside a vertically scrolling column, which offers it
                // unbounded height, and Compose throws when a vertically scrolling lazy list is
                // measured with infinite maximum height. The heightIn(max = 200.dp) cap bounds it,
                // and once the rows exceed 200dp the list scrolls inside the card.
                Box(modifier = Modifier.heightIn(max = 200.dp), contentAlignment = Alignment.TopStart) {
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        // Rows carry no key, so a repeated friend gets one row per occurrence.
                        // Remover passes the friend's id, not the row position.
                        items(friends) { friend ->
                            // Tapping a friend opens a conversation with them in the messages card.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.selectDmUser(DMConversation(friend.id, friend.username)) }
                                    .padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Only the exact string "online" gives the green dot; any other
                                // status, including "Online", shows the white one.
                                Text(
                                    text = (if (friend.status == "online") "🟢 " else "⚪ ") + friend.username,
                                    modifier = Modifier.weight(1f),
                                    color = Color.White,
                                    fontSize = 13.sp
                                )
                                // A pending request that the other side sent can be accepted here.
                                if (friend.friendshipStatus == "pending" && friend.isIncoming) {
                                    TextButton(onClick = { viewModel.acceptFriend(friend.id) }) {
                                        Text("Aceitar", color = neonPurple, fontSize = 12.sp)
                                    }
                                }
                                // Remover appears for every friend, pending or not, and comes
                                // after Aceitar. Both buttons sit at the row's end while
                                // weight(1f) gives the name the remaining width.
                                TextButton(onClick = { viewModel.removeFriend(friend.id) }) {
                                    Text("Remover", color = neonPink, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Mirrors AmigosCard for blocking, with the same hoisted field text and the same trimmed-empty
 * check. Its list rows only offer unblocking and are not clickable, and the list is capped lower,
 * at 150dp.
 */
@Composable
fun BloqueadosCard(
    viewModel: RadioViewModel,
    searchBlockName: String,
    onSearchBlockNameChange: (String) -> Unit
) {
    GlassCard(
        modifier = Modifier.fillMaxWidth().tvFocus()
    ) {
        Column {
            Text(
                text = "🚫 Lista de Bloqueados",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                OutlinedTextField(
                    value = searchBlockName,
                    onValueChange = onSearchBlockNameChange,
                    modifier = Modifier.weight(1f).tvFocus(),
                    placeholder = { Text("Nome do usuário", color = textMuted, fontSize = 12.sp) },
                    maxLines = 1,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = neonPink,
                        unfocusedBorderColor = Color.White.copy(alpha = 0.15f)
                    )
                )
                Spacer(modifier = Modifier.width(8.dp))
                // As in the friends card, "   " is dropped, while any other text is sent untrimmed
                // to blockUser and the field is then cleared. No duplicate check happens here, so
                // a name already on the list is still sent.
                Button(
                    onClick = {
                        if (searchBlockName.trim().isNotEmpty()) {
                            viewModel.blockUser(searchBlockName)
                            onSearchBlockNameChange("")
                        }
                    },
                    modifier = Modifier.height(48.dp).tvFocus(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = neonPink)
                ) {
                    Text("Bloquear", color = Color.White)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            // Like friendsList, this is read during composition, so the rows follow blockedList as
            // it changes, and an empty list swaps in the hint text.
            val blocked = viewModel.blockedList
            if (blocked.isEmpty()) {
                Text(
                    text = "Sua lista de bloqueados está vazia.",
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = textMuted,
                    fontSize = 12.sp
                )
            } else {
                // The height is capped for the same reason as the friends list: a lazy list inside
                // a vertical scroll needs a bounded maximum height.
                Box(modifier = Modifier.heightIn(max = 150.dp), contentAlignment = Alignment.TopStart) {
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        // Desbloquear passes the blocked user's id; the row shows the username.
                        items(blocked) { blockedUser ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = blockedUser.username,
                                    modifier = Modifier.weight(1f),
                                    color = Color.White,
                                    fontSize = 13.sp
                                )
                                // Nothing is removed from the list here; the row disappears only
                                // once the view-model's blockedList no longer contains that user.
                                TextButton(onClick = { viewModel.unblockUser(blockedUser.id) }) {
                                    Text("Desbloquear", color = neonPurple, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
