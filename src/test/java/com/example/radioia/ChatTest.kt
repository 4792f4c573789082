/*
 * Checks chat, reaction and toast traffic between the app and anonymous second connections on one
 * shared server. The app starts with no server and connects only when a test calls connect, so
 * server-side state such as chat history can be set up first.
 */
package com.example.radioia

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Public chat, emoji reactions, server toasts. */
@RunWith(AndroidJUnit4::class)
class ChatTest {
    private lateinit var app: App

    @Before
    fun start() {
        app = App(null)
    }

    @After
    fun stop() = app.close()

    private fun connect() {
        app.vm.updateServerUrl(server.url)
        waitFor { app.vm.isConnected }
    }

    @Test
    fun chatHistoryOnConnectAndMessagesReachEveryone() {
        Peer(server, null, "chat_msg").use { peer ->
            peer.socket.emit("send_chat_msg", "Cheguei primeiro")
            peer.last("chat_msg")
            connect()
            waitFor { app.vm.publicChatMessages.any { it.message == "Cheguei primeiro" } }
            app.vm.sendChatMessage("Olá, rádio!")
            waitFor { app.vm.publicChatMessages.lastOrNull()?.message == "Olá, rádio!" }
            waitFor { (peer.last("chat_msg") as JSONObject).getString("message") == "Olá, rádio!" }
            // Messages from the anonymous app carry the name Ouvinte.
            assertEquals("Ouvinte", app.vm.publicChatMessages.last().username)
        }
    }

    @Test
    fun blockedWordIsRefusedWithAToast() {
        connect()
        app.vm.sendChatMessage("seu idiota")
        waitFor { ShadowToast.getTextOfLatestToast() == "Mensagem bloqueada: linguagem imprópria." }
        assertTrue(app.vm.publicChatMessages.none { it.message == "seu idiota" })
    }

    @Test
    fun reactionReachesEveryListenerAndFloatsForAWhile() {
        connect()
        Peer(server, null, "emoji_reaction").use { peer ->
            app.vm.sendReaction("🔥")
            assertEquals("🔥", peer.last("emoji_reaction"))
            waitFor { app.vm.floatingEmojis == listOf("🔥") }
            // The reaction is removed later without any further call.
            waitFor(stepMs = 500) { app.vm.floatingEmojis.isEmpty() }
        }
    }

    @Test
    fun serverToastsAreShownThenCleared() {
        connect()
        // An anonymous request gets a toast_notification, an unknown friend a social_error.
        app.vm.requestSong("Qualquer", "", null, null, null)
        waitFor { ShadowToast.getTextOfLatestToast() == "Faça login para pedir músicas." }
        // The toast is shown and the pending message is then cleared, so it isn't shown twice.
        assertNull(app.vm.toastMessage)
        app.login(server.newUser("eva").first)
        // A name with no account makes the server answer with an error, and that error is shown
        // the same way.
        app.vm.addFriend("ninguem-com-esse-nome")
        waitFor { ShadowToast.getTextOfLatestToast() == "Usuário não encontrado." }
        assertNull(app.vm.toastMessage)
    }

    companion object {
        @ClassRule @JvmField
        val server = StubServer()
    }
}
