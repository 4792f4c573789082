/*
 * Drives the app's view-model against a stub radio server shared by the whole class to check song
 * requests. It checks that a dedicated request reaches the queue and notifies the friend's socket,
 * and that the login and title rules answer with toasts. It also checks that suggestions come from
 * listeners with overlapping tastes, and that a duel counts chat votes and ends. Each test gets a
 * fresh App and closes it afterwards, and registers new users, so the shared server's state never
 * collides between tests.
 */
package com.example.radioia

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.SuggestedSong
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith

/** Song request with dedication, suggestions, duel. */
@RunWith(AndroidJUnit4::class)
class RequestTest {
    /**
     * Rebuilt before every test; its close tears down the activity, service, socket and
     * preferences, so the next test starts unconnected.
     */
    private lateinit var app: App

    @Before
    fun start() {
        app = App(server)
    }

    @After
    fun stop() = app.close()

    @Test
    fun requestWithDedicationQueuesAndNotifiesTheFriend() {
        // Destructuring keeps only the username; the id and token of this user aren't needed.
        val (me) = server.newUser("ana")
        val (_, friendId, friendToken) = server.newUser("bia")
        // The friend's socket records only new_notification, so last() below waits until the
        // dedication notice arrives.
        Peer(server, friendToken, "new_notification").use { friend ->
            app.login(me)
            app.vm.requestSong("Pedido Dedicado", "", friendId, "abraco", "Feliz dia!")
            // The request may start playing at once when nothing else is queued, so both the
            // current item and the queue are searched.
            val requested = { (listOfNotNull(app.vm.radioState?.item) + app.vm.queueList).find { it.songTitle == "Pedido Dedicado" } }
            waitFor { requested() != null }
            val item = requested()!!
            assertEquals(me, item.username)
            assertEquals(friendId, item.dedicatedTo)
            assertEquals("abraco", item.dedicationType)
            val notification = friend.last("new_notification") as JSONObject
            assertEquals("dedication", notification.getString("type"))
            assertEquals("Pedido Dedicado", notification.getString("songTitle"))
            waitFor { app.vm.songRequestHistory.any { it.songTitle == "Pedido Dedicado" } }
            // Read once the history shows the request, so the count covers just this one request
            // of a user new to the server.
            assertEquals(1, app.vm.userRequestCount)
        }
    }

    @Test
    fun requestRulesAnswerWithAToast() {
        // Anonymous listeners can't request, and a request needs a title.
        app.vm.requestSong("Sem Login", "", null, "padrao", "")
        // The listener's arguments are recorded as a list and must be exactly false followed by
        // the message.
        waitFor { app.received("onToastNotification").any { it == listOf(false, "Faça login para pedir músicas.") } }
        app.login(server.newUser("caio").first)
        // A title of whitespace alone is refused like an empty one.
        app.vm.requestSong("  ", "", null, "padrao", "")
        waitFor { app.received("onToastNotification").any { it == listOf(false, "Informe o nome da música.") } }
        // Neither refusal may leave anything of this user in the queue.
        assertTrue(app.vm.queueList.none { it.username == app.vm.currentUser!!.username })
    }

    @Test
    fun suggestionsComeFromListenersWithTheSameTastes() {
        // The other listener's taste is "rock" while the app user's are "Rock" and "pop", so the
        // match ignores case.
        val (_, _, otherToken) = server.newUser("rock", """["rock"]""")
        Peer(server, otherToken, "toast_notification").use { peer ->
            peer.socket.emit("request_song", JSONObject().put("song", "Queen - Bohemian Rhapsody").put("video_id", ""))
            // Waiting for the toast confirms the server took the request before the app user signs
            // in.
            peer.last("toast_notification")
        }
        app.login(server.newUser("fã", """["Rock", "pop"]""").first)
        waitFor { app.vm.suggestionsList.isNotEmpty() }
        val suggestion = app.vm.suggestionsList.first()
        // The requested "Queen - Bohemian Rhapsody" comes back split at the dash into artist
        // "Queen" and title "Bohemian Rhapsody".
        assertEquals(SuggestedSong("Queen", "Bohemian Rhapsody"), suggestion)

        app.vm.requestSuggestedSong(suggestion)
        assertEquals("Queen - Bohemian Rhapsody", app.vm.requestedSuggestedSongTitle)
        // After 3 s the optimistic title goes and the list is asked for again: this listener has
        // now requested it, so it is no longer suggested.
        waitFor(stepMs = 500) { app.vm.requestedSuggestedSongTitle == null }
        // At least two deliveries since sign-in: the one that filled the list and the re-fetch
        // after the optimistic title cleared.
        waitFor { app.received("onSuggestionsReceived").size >= 2 }
        assertTrue(app.vm.suggestionsList.isEmpty())
    }

    @Test
    fun duelShowsBothSongsCountsVotesAndEnds() {
        // The admin endpoint starts a 3000 ms duel, which the app shows as a timer of 3.
        server.post("/admin/duel", """{"song1":"Samba A","song2":"Rock B","durationMs":3000}""")
        waitFor { app.vm.duelState.active }
        assertEquals("Samba A", app.vm.duelState.option1)
        assertEquals("Rock B", app.vm.duelState.option2)
        assertEquals(3, app.vm.duelState.timer)
        // A chat message of just "2" counts as a vote for the second song.
        app.vm.sendChatMessage("2")
        waitFor { app.vm.duelState.votes2 == 1 }
        assertEquals(0, app.vm.duelState.votes1)
        // Steps of 1000 ms move the device clock so the countdown can tick below 3.
        waitFor(stepMs = 1000) { app.vm.duelState.timer < 3 }
        waitFor { !app.vm.duelState.active }
    }

    companion object {
        /**
         * One server process serves every test in the class; JvmField exposes it as the static
         * field that ClassRule needs.
         */
        @ClassRule @JvmField
        val server = StubServer()
    }
}
