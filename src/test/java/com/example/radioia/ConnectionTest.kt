/*
 * Each test starts the app with no server URL and sets one through updateServerUrl, against one
 * stub server shared by the class. Disconnecting the shared socket first makes each new URL open a
 * fresh connection.
 */
package com.example.radioia

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.RadioPlayerManager
import com.example.radioia.data.SocketHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith

/** Server connection: the server field's URL, the socket's path rules and request_sync. */
@RunWith(AndroidJUnit4::class)
class ConnectionTest {
    private lateinit var app: App

    @Before
    fun start() {
        // With null, the app stays offline until a test gives it a URL.
        app = App(null)
    }

    @After
    fun stop() = app.close()

    @Test
    fun serverFieldConnectsAndSyncIsAnswered() {
        val (_, _, token) = server.newUser("dj")
        Peer(server, token, "toast_notification").use { peer ->
            peer.socket.emit("request_song", JSONObject().put("song", "Tocando Agora").put("video_id", ""))
            // Reading the toast confirms a song is playing before the app connects.
            peer.last("toast_notification")
            assertFalse(app.vm.isConnected)
            // The trailing slash is dropped: /radio/ is saved as /radio in serverUrl, in the
            // preferences and in the player.
            app.vm.updateServerUrl(server.url + "/radio/")
            waitFor { app.vm.isConnected }
            // request_sync, sent on connect, is answered with what the radio plays.
            waitFor { app.vm.radioState?.item?.songTitle == "Tocando Agora" }
            assertEquals(server.url + "/radio", app.vm.serverUrl)
            assertEquals(server.url + "/radio", app.vm.prefs.getString("server_url", null))
            assertEquals(server.url + "/radio", RadioPlayerManager.getInstance(app.activity.get()).getServerUrl())
        }
    }

    @Test
    fun socketPathFollowsTheUrlsPrefix() {
        // The bare URL and the /radio-ia and /radio prefixes all connect.
        for (url in listOf(server.url, server.url + "/radio-ia", server.url + "/radio")) {
            SocketHandler.getInstance().disconnect()
            app.vm.updateServerUrl(url)
            waitFor { app.vm.isConnected }
        }
        // Any other path is taken as a Socket.IO namespace, which the server refuses.
        SocketHandler.getInstance().disconnect()
        app.vm.updateServerUrl(server.url + "/outra")
        waitFor { app.received("onSocialError").any { (it[0] as String).startsWith("Socket Error:") } }
        // The failure is reported as a social error and leaves the socket disconnected.
        assertFalse(SocketHandler.getInstance().isConnected())
    }

    companion object {
        @ClassRule @JvmField
        val server = StubServer()
    }
}
