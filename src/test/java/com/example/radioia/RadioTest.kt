/*
 * Tests playback against a stub whose TTS and music phases last 600 ms and 4000 ms, so phase
 * changes arrive within a single test. A signed-in second connection queues songs. The tests then
 * read the app's state, the two players that RadioPlayerManager holds and the service's
 * notification text. Player URIs are checked as the server URL plus the relative paths that the
 * radio state carries.
 */
package com.example.radioia

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.media3.common.Player
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.RadioPlaybackService
import com.example.radioia.data.RadioPlayerManager
import com.example.radioia.data.RadioState
import com.example.radioia.data.SocketHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Live radio state, tune in / turn off, mute, voiceover, against the stub server. */
@RunWith(AndroidJUnit4::class)
class RadioTest {
    private lateinit var app: App
    private lateinit var peer: Peer

    @Before
    fun start() {
        app = App(server)
        val (_, _, token) = server.newUser("dj")
        // The peer listens for toast_notification, and its token lets it request songs.
        peer = Peer(server, token, "toast_notification")
    }

    @After
    fun stop() {
        peer.close()
        app.close()
    }

    private fun request(title: String) {
        peer.socket.emit("request_song", org.json.JSONObject().put("song", title).put("video_id", "").put("dedicationType", "padrao"))
    }

    private fun notificationText(): CharSequence? {
        val nm = app.service.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads, through Robolectric's shadows, the content text of the notification posted under
        // the service's NOTIF_ID.
        return shadowOf(shadowOf(nm).getNotification(RadioPlaybackService.NOTIF_ID)).contentText
    }

    @Test
    fun liveStateReachesTheRadioTab() {
        request("Estado ao Vivo")
        val vm = app.vm
        waitFor { vm.radioState?.item?.songTitle == "Estado ao Vivo" }
        // A new request starts in the tts phase, so the total duration is TTS_MS.
        assertEquals("tts", vm.radioState!!.phase)
        assertTrue(vm.isPlaying)
        assertEquals(TTS_MS, vm.totalDurationMs)
        // Two listeners: the app and the peer.
        assertEquals(2, vm.listenersCount)
        waitFor { vm.radioStats?.topSongs?.any { it.title == "Estado ao Vivo" } == true }
        assertTrue(vm.radioStats!!.totalRequests >= 1)
        waitFor { vm.radioState?.phase == "music" }
        // After 600 ms the music phase takes over and the duration becomes MUSIC_MS.
        assertEquals(MUSIC_MS, vm.totalDurationMs)
    }

    @Test
    fun tuneInPlaysTheStationAndTurnOffStops() {
        val vm = app.vm
        vm.tuneIn()
        // The REST state that tuneIn fetches lands first; a later answer would overwrite the socket's.
        waitFor { vm.radioState?.phase == "idle" }
        request("Sintonia Fina")
        val player = RadioPlayerManager.getInstance(app.activity.get())
        waitFor { vm.radioState?.item?.songTitle == "Sintonia Fina" && vm.radioState?.phase == "tts" }
        val tts = vm.radioState!!.item!!.ttsUrl
        // The radio state carries a relative path, and the voice player gets it prefixed with the
        // server URL.
        waitFor { player.getVoicePlayer()!!.currentMediaItem?.localConfiguration?.uri.toString() == server.url + tts }
        assertEquals(server.url + "/audio/beat.wav", player.getBackgroundPlayer()!!.currentMediaItem?.localConfiguration?.uri.toString())
        // During tts the notification shows Locutor IA. In music it shows the title after ♫.
        assertEquals("Locutor IA", notificationText())
        waitFor { vm.radioState?.phase == "music" }
        assertEquals(server.url + vm.radioState!!.item!!.audioUrl, player.getVoicePlayer()!!.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals("♫ Sintonia Fina", notificationText())

        server.post("/admin/radio-off")
        waitFor { !vm.isTunedIn }
        // The admin switch-off reaches both the app and the service, and the voice player no
        // longer plays when ready.
        assertFalse(app.service.get().isTunedIn)
        assertEquals("Rádio desligada pelo administrador", notificationText())
        assertFalse(player.getVoicePlayer()!!.playWhenReady)
    }

    @Test
    fun notificationButtonsTuneAndStop() {
        val service = app.service.get()
        app.vm.tuneIn()
        // Calls onStartCommand directly with the stop action and startId 1, then with the play
        // action and startId 2.
        service.onStartCommand(Intent(service, RadioPlaybackService::class.java).setAction(RadioPlaybackService.ACTION_STOP), 0, 1)
        assertFalse(service.isTunedIn)
        assertFalse(app.vm.isTunedIn)
        assertEquals("Rádio pausada", notificationText())
        service.onStartCommand(Intent(service, RadioPlaybackService::class.java).setAction(RadioPlaybackService.ACTION_PLAY), 0, 2)
        assertTrue(service.isTunedIn)
    }

    @Test
    fun muteSilencesBothPlayersAndUnmuteRestores() {
        val player = RadioPlayerManager.getInstance(app.activity.get())
        app.vm.toggleMute()
        assertTrue(app.vm.isMuted)
        assertEquals(0f, player.getVoicePlayer()!!.volume)
        assertEquals(0f, player.getBackgroundPlayer()!!.volume)
        app.vm.toggleMute()
        assertFalse(app.vm.isMuted)
        assertEquals(1f, player.getVoicePlayer()!!.volume)
        // Unmuting restores each player's own level: 1 for the voice and 0.12 for the background
        // beat.
        assertEquals(0.12f, player.getBackgroundPlayer()!!.volume)
    }

    @Test
    fun voiceoverDucksTheMusicUntilItEnds() {
        val vm = app.vm
        val player = RadioPlayerManager.getInstance(app.activity.get())
        vm.tuneIn()
        request("Com Locutor")
        request("Depois do Locutor")
        waitFor { vm.radioState?.item?.songTitle == "Com Locutor" && vm.radioState?.phase == "music" }
        // Starts a 1500 ms voiceover, which plays on the background player.
        server.post("/admin/voiceover", "{\"durationMs\": 1500}")
        // A music-phase sync that arrives right behind the trigger, while the voiceover still buffers.
        SocketHandler.getInstance().emitRequestSync()
        // Gives the sync's answer time to arrive while the voiceover is still loading.
        Thread.sleep(300)
        waitFor { player.getBackgroundPlayer()!!.currentMediaItem?.localConfiguration?.uri.toString() == server.url + "/audio/voiceover.wav" }
        // Expects at least two onPlaying events in the music phase: the one before the trigger and
        // the sync's answer.
        waitFor { app.events.count { it.first == "onPlaying" && (it.second[0] as RadioState).phase == "music" } >= 2 }
        assertTrue(player.getBackgroundPlayer()!!.playWhenReady)
        // The voice player is ducked to 0.25 while the voiceover plays.
        assertEquals(0.25f, player.getVoicePlayer()!!.volume)
        // ExoPlayer's clock is the device's, which Robolectric moves only as the looper's time runs.
        waitFor(stepMs = 100) { player.getVoicePlayer()!!.volume == 1f }
        // The next track's beat loops again after the voiceover.
        waitFor { vm.radioState?.item?.songTitle == "Depois do Locutor" }
        waitFor { player.getBackgroundPlayer()!!.currentMediaItem?.localConfiguration?.uri.toString() == server.url + "/audio/beat.wav" }
        // The beat is set to repeat its single item again.
        assertEquals(Player.REPEAT_MODE_ONE, player.getBackgroundPlayer()!!.repeatMode)
        server.post("/admin/radio-off")
    }

    companion object {
        /**
         * Short phases let a test see tts turn into music within its waits.
         */
        const val TTS_MS = 600L
        const val MUSIC_MS = 4000L
        @ClassRule @JvmField
        val server = StubServer(TTS_MS, MUSIC_MS)
    }
}
