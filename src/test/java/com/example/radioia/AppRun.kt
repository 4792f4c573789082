package com.example.radioia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.RadioPlaybackService
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's example: starts the app as the launcher does, with Robolectric as the host, and
 * saves a screenshot of each tab under target/screens/. Run it with `mvn test -Dtest=AppRun`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Robolectric records the service start; creating it is the host's part.
        Robolectric.buildService(RadioPlaybackService::class.java, shadowOf(app).nextStartedService).create()

        val dir = File("target/screens").apply { mkdirs() }
        for (tab in listOf("Rádio", "Perfil", "Social", "Notifs", "Ajuda")) {
            rule.onNodeWithText(tab).performClick()
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(dir, "$tab.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/screens/$tab.png")
        }
    }
}
