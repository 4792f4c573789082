/*
 * Checks the social features through the app's view-model while a second listener, a Peer socket
 * with its own account, plays the other side. It covers friend requests and online status,
 * blocking, notifications, direct messages, profile lookups and tastes. Each test starts with a
 * fresh App signed in as one new user, plus a second new user whose token drives the Peer, so the
 * class-wide server never mixes state between tests. Replies arrive on socket threads, so checks
 * poll through waitFor, and what the app's listener saw is read back with App.received.
 */
package com.example.radioia

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.DMConversation
import com.example.radioia.data.NotificationItem
import com.example.radioia.data.SocketHandler
import com.example.radioia.data.User
import com.example.radioia.data.UserDataPayload
import com.google.gson.Gson
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Friends, block, notifications, direct messages, profile lookup and tastes. */
@RunWith(AndroidJUnit4::class)
class SocialTest {
    private lateinit var app: App
    /**
     * Both hold (username, id, token); me is signed in inside the app, other is driven through
     * Peer sockets.
     */
    private lateinit var me: Triple<String, Int, String>
    private lateinit var other: Triple<String, Int, String>

    @Before
    fun start() {
        app = App(server)
        me = server.newUser("ana")
        other = server.newUser("bia")
        app.login(me.first)
    }

    @After
    fun stop() = app.close()

    @Test
    fun friendRequestAcceptRemoveAndOnlineStatus() {
        // Not opened with use, because it is closed midway so the friend goes offline.
        val peer = Peer(server, other.third, "user_data", "new_notification")
        app.vm.addFriend(other.first)
        assertEquals("friend_request", (peer.last("new_notification") as JSONObject).getString("type"))
        // accept_friend takes the requester's numeric id, while add_friend takes a username.
        peer.socket.emit("accept_friend", me.second)
        waitFor { app.vm.friendsList.singleOrNull()?.friendshipStatus == "accepted" }
        val friend = app.vm.friendsList.single()
        assertEquals(other.second, friend.id)
        assertEquals(other.first, friend.username)
        // The peer is still connected, so the friend shows online.
        assertEquals("online", friend.status)
        // The app sent the request, so it is outgoing.
        assertFalse(friend.isIncoming)

        // Close waits for a round trip and then disconnects, which the server reports to the app
        // as offline.
        peer.close()
        waitFor { app.vm.friendsList.single().status == "offline" }
        app.vm.removeFriend(other.second)
        waitFor { app.vm.friendsList.isEmpty() }
    }

    @Test
    fun incomingRequestIsAcceptedHere() {
        Peer(server, other.third, "new_notification").use { peer ->
            peer.socket.emit("add_friend", me.first)
            waitFor { app.vm.friendsList.isNotEmpty() }
            val request = app.vm.friendsList.single()
            // Sent by the peer, so the app lists it as incoming and pending until accepted.
            assertTrue(request.isIncoming)
            assertEquals("pending", request.friendshipStatus)
            app.vm.acceptFriend(request.id)
            // Accepting notifies the user who sent the request.
            assertEquals("friend_accepted", (peer.last("new_notification") as JSONObject).getString("type"))
            waitFor { app.vm.friendsList.single().friendshipStatus == "accepted" }
        }
    }

    @Test
    fun blockedUserCantMessageUntilUnblocked() {
        // blockUser takes a username, while unblockUser below takes an id.
        app.vm.blockUser(other.first)
        waitFor { app.vm.blockedList.isNotEmpty() }
        assertEquals(other.first, app.vm.blockedList.single().username)
        Peer(server, other.third, "dm_error", "dm_message").use { peer ->
            peer.socket.emit("send_dm", JSONObject().put("receiverId", me.second).put("message", "oi"))
            // The dm_error payload is a plain string, not a JSON object.
            assertEquals("Não é possível enviar mensagens para este usuário.", peer.last("dm_error"))
            app.vm.unblockUser(other.second)
            waitFor { app.vm.blockedList.isEmpty() }
            peer.socket.emit("send_dm", JSONObject().put("receiverId", me.second).put("message", "agora sim"))
            // Once unblocked, the message goes through and comes back to the sender as dm_message.
            peer.last("dm_message")
        }
        // An unknown username is answered through onSocialError, not a toast.
        app.vm.blockUser("ninguem-assim")
        waitFor { app.received("onSocialError").any { it[0] == "Usuário não encontrado." } }
    }

    @Test
    fun notificationsAreListedCountedAndMarkedRead() {
        Peer(server, other.third).use { peer -> peer.socket.emit("add_friend", me.first) }
        waitFor { app.vm.notificationsList.isNotEmpty() }
        assertEquals("friend_request", app.vm.notificationsList.first().type)
        assertEquals(1, app.vm.unreadNotificationsCount)
        // An incoming notification also raises a toast with the sender's name.
        waitFor { ShadowToast.getTextOfLatestToast() == "${other.first} quer ser seu amigo!" }
        app.vm.markNotificationsRead()
        // The count drops at once, without waiting, while the items' read flags are awaited below.
        assertEquals(0, app.vm.unreadNotificationsCount)
        waitFor { app.vm.notificationsList.all { it.isRead } }
        // A notification with no sender field, parsed as SocketHandler parses new_notification and user_data.
        val noSender = "{\"id\":7,\"type\":\"aviso\",\"message\":\"Oi\",\"is_read\":0}"
        // A missing sender falls back to "Sistema" when Gson parses the item.
        assertEquals("Sistema", Gson().fromJson(noSender, NotificationItem::class.java).senderName)
        // Calling the listener method directly replaces the list with the payload's notifications,
        // hence single() below.
        app.vm.onUserDataUpdated(Gson().fromJson("{\"notifications\":[$noSender]}", UserDataPayload::class.java))
        assertEquals("Sistema", app.vm.notificationsList.single().senderName)
    }

    @Test
    fun directMessagesConversationThreadSendAndDelete() {
        Peer(server, other.third, "dm_message").use { peer ->
            peer.socket.emit("send_dm", JSONObject().put("receiverId", me.second).put("message", "Oi, Ana!"))
            waitFor { app.vm.activeConversations.isNotEmpty() }
            val conversation = app.vm.activeConversations.single()
            // resolvedUserId gives the other party's id for this conversation.
            assertEquals(other.second, conversation.resolvedUserId())
            assertEquals("Oi, Ana!", conversation.lastMessage)
            waitFor { app.vm.unreadDmsCount == 1 }

            // Opening the conversation loads its thread and clears its unread count.
            app.vm.selectDmUser(conversation)
            waitFor { app.vm.activeDmMessages.size == 1 }
            waitFor { app.vm.unreadDmsCount == 0 }
            app.vm.sendDmMessage("Oi, Bia!")
            waitFor { app.vm.activeDmMessages.size == 2 }
            // The reply's senderId is the signed-in user's id.
            assertEquals(me.second, app.vm.activeDmMessages.last().senderId)
            // The peer's first dm_message was its own "Oi, Ana!", so last() is polled until its
            // newest one is the reply.
            waitFor { (peer.last("dm_message") as JSONObject).getString("message") == "Oi, Bia!" }

            // Deleting the open conversation also closes it.
            app.vm.deleteConversation(other.second)
            waitFor { app.vm.activeDmUser == null }
            assertTrue(app.vm.activeConversations.isEmpty())
        }
        // A conversation with oneself, built with the id before the username, makes the server
        // answer with a not-found error.
        app.vm.selectDmUser(DMConversation(me.second, me.first))
        app.vm.sendDmMessage("para mim mesmo")
        waitFor { app.received("onDMError").any { it[0] == "Usuário não encontrado." } }
    }

    @Test
    fun profileLookupAndTastesUpdateThroughTheSocketHandler() {
        // Emitted straight through the singleton; the reply reaches the listener, where App's
        // proxy records it.
        SocketHandler.getInstance().emitGetUserProfile(other.first)
        waitFor { app.received("onUserProfile").isNotEmpty() }
        // The first argument of onUserProfile is a User.
        assertEquals(other.second, (app.received("onUserProfile").last()[0] as User).id)
        SocketHandler.getInstance().emitGetUserProfileById(other.second)
        // Two deliveries: one for the name lookup, one for the id lookup.
        waitFor { app.received("onUserProfile").size == 2 }
        assertEquals(other.first, (app.received("onUserProfile").last()[0] as User).username)

        SocketHandler.getInstance().emitUpdateTastes(listOf("samba", "mpb"))
        // The server's reply updates currentUser, and the tastes keep the order they were sent in.
        waitFor { app.vm.currentUser!!.musicalTastes == listOf("samba", "mpb") }
    }

    companion object {
        @ClassRule @JvmField
        val server = StubServer()
    }
}
