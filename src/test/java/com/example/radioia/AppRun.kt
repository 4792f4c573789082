/*
 * Runs once as a scripted session. A second listener fills the station before the app connects.
 * The UI is driven by finding nodes by their visible text, and each wait ties a UI step to a
 * RadioViewModel state. Screens are captured from the activity's decor view after each tab
 * settles.
 */
package com.example.radioia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.RadioPlaybackService
import com.example.radioia.viewmodel.RadioViewModel
import java.io.File
import org.json.JSONObject
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's example: starts the radio server stand-in and the app as the launcher does, with
 * Robolectric as the host; enters the server's URL in the Perfil tab's server field and signs in as
 * a user would, while another listener requests songs, chats and writes to this user; then saves a
 * screenshot of each tab under target/screens/. Run it with `mvn test -Dtest=AppRun`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h880dp")
class AppRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        // Robolectric records the service start; creating it is the host's part.
        val service = Robolectric.buildService(RadioPlaybackService::class.java, shadowOf(rule.activity.application).nextStartedService).create()
        // This is the activity-scoped instance that the screens use.
        val vm = ViewModelProvider(rule.activity)[RadioViewModel::class.java]
        val (me, myId) = server.newUser("ouvinte")
        // A user with tastes set, whose token lets the second connection request songs and write
        // messages.
        val (_, _, djToken) = server.newUser("dj", """["rock"]""")
        Peer(server, djToken, "toast_notification").use { dj ->
            dj.socket.emit("request_song", JSONObject().put("song", "Queen - Bohemian Rhapsody").put("video_id", "").put("dedicationType", "amor").put("dedication", "Para todos!"))
            dj.socket.emit("request_song", JSONObject().put("song", "Legião Urbana - Tempo Perdido").put("video_id", ""))
            dj.socket.emit("send_chat_msg", "Boa noite, rádio!")
            // Waiting for the toast confirms the requests were handled before the app connects.
            dj.last("toast_notification")

            rule.onNodeWithText("Perfil").performClick()
            // The server field is found by its default text and replaced with the stub's address.
            rule.onNodeWithText("https://stream.example").performTextReplacement(server.url)
            rule.onNodeWithText("Conectar").performClick()
            waitFor { vm.isConnected }
            rule.onNode(hasSetTextAction() and hasText("Usuário ou e-mail")).performTextInput(me)
            // More than one text field is labelled Senha, so the first one is taken.
            rule.onAllNodes(hasSetTextAction() and hasText("Senha"))[0].performTextInput("senha1")
            // The button may lie below the visible part of the 880dp-high screen, so it is
            // scrolled into view before the click.
            rule.onNodeWithText("Entrar").performScrollTo().performClick()
            waitFor { vm.currentUser != null }

            dj.socket.emit("add_friend", me)
            dj.socket.emit("send_dm", JSONObject().put("receiverId", myId).put("message", "E aí, curtindo a rádio?"))
            // Both the conversation and its notification must exist, so that the Social and Notifs
            // screenshots show them.
            waitFor { vm.activeConversations.isNotEmpty() && vm.notificationsList.isNotEmpty() }
        }

        val dir = File("target/screens").apply { mkdirs() }
        for (tab in listOf("Rádio", "Perfil", "Social", "Notifs", "Ajuda")) {
            rule.onNodeWithText(tab).performClick()
            // Lets recomposition after the tab switch finish before drawing.
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Draws the whole window into the bitmap. In native graphics mode Robolectric renders
            // real pixels.
            view.draw(Canvas(bitmap))
            File(dir, "$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/screens/$tab.png")
        }
        // The service was built by hand, so the test destroys it too.
        service.destroy()
    }

    companion object {
        @ClassRule @JvmField
        val server = StubServer(ttsMs = 30_000, musicMs = 180_000)
    }
}
