/*
 * Starts MainActivity through the Compose rule, as the launcher would, with no server involved, so
 * every screen shows its empty state. It checks that the activity asks for the playback service,
 * and that the created service posts its waiting notification and registers itself as the
 * instance. It then checks that each bottom tab opens its screen. The after hook destroys the
 * service if it was created and drops the shared socket.
 */
package com.example.radioia

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.RadioPlaybackService
import com.example.radioia.data.SocketHandler
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Start and help, through MainActivity as the launcher starts it. */
@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Null until the test creates it, so the after hook also copes with a test that failed
     * earlier.
     */
    private var service: ServiceController<RadioPlaybackService>? = null

    @After
    fun stop() {
        service?.destroy()
        SocketHandler.getInstance().disconnect()
    }

    @Test
    fun startsServiceAndOpensEveryTab() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The activity's startService call is only recorded, and this takes the first recorded
        // intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(RadioPlaybackService::class.java.name, started.component?.className)

        // Robolectric records the start; the host's part is creating the service.
        service = Robolectric.buildService(RadioPlaybackService::class.java, started).create()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The waiting notification is found under the service's NOTIF_ID.
        val notification = shadowOf(nm).getNotification(RadioPlaybackService.NOTIF_ID)
        assertEquals("Aguardando sintonização...", shadowOf(notification).contentText)
        // The created service is the one the static getInstance returns.
        assertEquals(service!!.get(), RadioPlaybackService.getInstance())

        // The Rádio tab shows this line before any track arrives.
        rule.onNodeWithText("📻 Aguardando a próxima faixa...").assertExists()
        rule.onNodeWithText("Perfil").performClick()
        rule.onNodeWithText("🌐 Servidor da Rádio").assertExists()
        rule.onNodeWithText("Social").performClick()
        rule.onNodeWithText("👥 Seus Amigos").assertExists()
        rule.onNodeWithText("Notifs").performClick()
        rule.onNodeWithText("Nenhuma notificação.").assertExists()
        // The Ajuda tab lists the guide's sections, each checked by its heading.
        rule.onNodeWithText("Ajuda").performClick()
        rule.onNodeWithText("ℹ️ Guia da Rádio IA Jukebox").assertExists()
        rule.onNodeWithText("🎙️ Locução com IA (TTS)").assertExists()
        rule.onNodeWithText("📋 Fila de Reprodução Inteligente").assertExists()
        rule.onNodeWithText("⏱️ Regras de Limite (Cooldown)").assertExists()
        rule.onNodeWithText("🛡️ Moderação e Chat Seguro").assertExists()
    }
}
