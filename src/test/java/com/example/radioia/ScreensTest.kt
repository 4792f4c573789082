/*
 * Works the Compose screens of MainActivity as a user would, against a stub server started once
 * for the class with long TTS and music durations. The start hook creates the playback service the
 * activity asked for and fetches the activity's RadioViewModel. It then connects through the
 * Perfil tab's server field, so every test begins connected but signed out. Tests type, click and
 * scroll by visible text and wait with shows, which polls the semantics tree while waitFor runs
 * the main looper. The after hook destroys the service, drops the shared socket and clears
 * preferences so the next activity starts fresh.
 */
package com.example.radioia

import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.RadioPlaybackService
import com.example.radioia.data.SocketHandler
import com.example.radioia.viewmodel.RadioViewModel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** The screens, worked as a user would, against the stub server. */
@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Built from the intent the activity started, since Robolectric only records startService and
     * never creates the service itself.
     */
    private lateinit var service: ServiceController<RadioPlaybackService>
    private lateinit var vm: RadioViewModel

    @Before
    fun start() {
        service = Robolectric.buildService(RadioPlaybackService::class.java, shadowOf(rule.activity.application).nextStartedService).create()
        // Keyed on the activity, this yields the same instance the screens use, so its state can
        // be polled directly.
        vm = ViewModelProvider(rule.activity)[RadioViewModel::class.java]
        // The server field on the Perfil tab is how a user points the app at a server.
        rule.onNodeWithText("Perfil").performClick()
        // The field is found by the text it currently shows, so this lookup depends on the app's
        // default server address.
        rule.onNodeWithText("https://stream.example").performTextReplacement(server.url)
        rule.onNodeWithText("Conectar").performScrollTo().performClick()
        waitFor { vm.isConnected }
    }

    @After
    fun stop() {
        service.destroy()
        SocketHandler.getInstance().disconnect()
        // SharedPreferences live in a process-wide cache, so the saved server and session are
        // wiped here or the next test would inherit them.
        vm.prefs.edit().clear().commit()
    }

    /**
     * Matches editable nodes showing the text, which for an empty field is its placeholder; once
     * typed into, the node no longer matches.
     */
    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder))

    /**
     * Counts every matching node, so it passes even when the text appears more than once, where
     * onNodeWithText would fail.
     */
    private fun shows(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns the new user's username, id and token, as StubServer.newUser gives them.
     */
    private fun login(): Triple<String, Int, String> {
        val user = server.newUser("tela")
        field("Usuário ou e-mail").performTextInput(user.first)
        // More than one editable node may read "Senha", and the first is taken as the sign-in
        // field.
        rule.onAllNodes(hasSetTextAction() and hasText("Senha"))[0].performTextInput("senha1")
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
        // Signed in, the tab shows the user's card in place of the forms.
        shows("🎧  ${user.first}")
        return user
    }

    @Test
    fun radioTabChatComesBack() {
        val (_, _, token) = server.newUser("dj")
        Peer(server, token, "toast_notification").use { peer ->
            peer.socket.emit("request_song", JSONObject().put("song", "Na Tela").put("video_id", ""))
            // Waiting for the toast confirms the server holds the request before the Rádio tab is
            // opened.
            peer.last("toast_notification")
        }
        rule.onNodeWithText("Rádio").performClick()
        shows("Na Tela")
        field("Mensagem").performScrollTo().performTextInput("Olá, pessoal!")
        rule.onNodeWithText("Enviar").performScrollTo().performClick()
        // Not signed in, the app's own chat line is shown under "Ouvinte".
        shows("Ouvinte: Olá, pessoal!")
    }

    @Test
    fun profileTabLogsInAndShowsTheUser() {
        login()
        // A fresh account shows level 1 with the beginner title.
        shows("🎧 Nível 1 · Ouvinte Novato")
        rule.onNodeWithText("Sair").performScrollTo().performClick()
        // After signing out, the tab shows the sign-in form again.
        shows("🔑 Entrar")
    }

    @Test
    fun notificationsTabListsAndMarksRead() {
        // Only the username is kept, since the other listener addresses the friend request by
        // name.
        val (me) = login()
        val (other, _, token) = server.newUser("amigo")
        // add_friend takes the target's username; closing the peer waits for a round trip, so the
        // request is stored before the tab opens.
        Peer(server, token).use { it.socket.emit("add_friend", me) }
        rule.onNodeWithText("Notifs").performClick()
        shows("$other quer ser seu amigo!")
        // Exactly one unread: the friend request just sent.
        shows("🔔 Notificações (1 não lidas)")
        rule.onNodeWithText("Marcar como lidas").performClick()
        shows("🔔 Notificações (0 não lidas)")
    }

    @Test
    fun messagesCardOpensAConversationAndSends() {
        // The id is kept because send_dm addresses the receiver by id.
        val (_, myId) = login()
        val (other, _, token) = server.newUser("bia")
        Peer(server, token, "dm_message").use { peer ->
            peer.socket.emit("send_dm", JSONObject().put("receiverId", myId).put("message", "Oi!"))
            rule.onNodeWithText("Social").performClick()
            // The conversation card's Abrir button appears once the direct message reaches the
            // app.
            shows("Abrir")
            rule.onNodeWithText("Abrir").performScrollTo().performClick()
            shows("$other: Oi!")
            field("Mensagem").performScrollTo().performTextInput("Tudo bem?")
            rule.onNodeWithText("Enviar").performScrollTo().performClick()
            // The signed-in user's own messages are labelled "Você".
            shows("Você: Tudo bem?")
        }
    }

    @Test
    fun requiredUpdateDialogCantBePutOff() {
        // A forced release is set, so the dialog below must offer no Depois button.
        server.post("/admin/app-version", """{"forced":true,"version":"5.0"}""")
        vm.checkForUpdates()
        shows("Atualização obrigatória")
        shows("A versão 5.0 da Rádio IA está disponível.")
        rule.onNodeWithText("Depois").assertDoesNotExist()
        // Without the install permission, Atualizar sends the user to the settings that grant it.
        shadowOf(rule.activity.packageManager).setCanRequestPackageInstalls(false)
        rule.onNodeWithText("Atualizar").performClick()
        // The compose test clock drives the frames here, so each round lets the rule idle.
        waitFor { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Permita a instalação de apps desconhecidos e clique em Atualizar novamente" }
        // The settings screen for unknown sources was started, yet the forced dialog is still up
        // afterwards.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(rule.activity.application).nextStartedActivity.action)
        shows("Atualização obrigatória")
    }

    companion object {
        @ClassRule @JvmField
        val server = StubServer(ttsMs = 20_000, musicMs = 60_000)
    }
}
