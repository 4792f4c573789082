/*
 * Checks the update flow of the view-model against a class-wide stub server. It covers which
 * versions are offered, downloading the APK and handing it to the installer, sending the user to
 * settings without install permission, failed downloads and the timed download banner. Admin posts
 * set the server's version or banner, then the view-model is asked and polled through waitFor. A
 * fresh App per test connects to the server, and its close clears preferences so a recorded
 * installed version never reaches the next test.
 */
package com.example.radioia

import android.content.Intent
import android.provider.Settings
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** App update and its version rules, app download banner. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private lateinit var app: App

    @Before
    fun start() {
        app = App(server)
    }

    @After
    fun stop() = app.close()

    /** Sets the server's version, checks for updates and waits for the offer the rules give. */
    private fun assertOffer(forced: Boolean, version: String, available: Boolean, required: Boolean) {
        server.post("/admin/app-version", """{"forced":$forced,"version":"$version"}""")
        // Both flags are first set to the opposite of the expected result, so the wait passes only
        // once the check has written them, never on a stale value.
        app.vm.isUpdateAvailable = !available
        app.vm.isUpdateRequired = !required
        app.vm.checkForUpdates()
        waitFor { app.vm.isUpdateAvailable == available && app.vm.isUpdateRequired == required }
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        assertOffer(false, "2.0", available = true, required = false)
        shadowOf(app.activity.get().packageManager).setCanRequestPackageInstalls(true)
        app.vm.downloadAndInstallApk(app.activity.get())
        waitFor { !app.vm.isDownloadingUpdate }
        assertNull(app.vm.updateDownloadError)
        // Progress ends at 1f once the download completes.
        assertEquals(1f, app.vm.updateDownloadProgress)
        val apk = File(app.activity.get().cacheDir, "updates/radioia-update.apk")
        // The size only shows that a real file arrived from the server.
        assertTrue(apk.length() > 90_000)
        // The offered version is recorded as installed when the installer is started.
        assertEquals("2.0", app.vm.prefs.getString("last_installed_version", null))
        val installer = shadowOf(app.activity.get().application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is shared as a content URI through the app's FileProvider, under its updates
        // path.
        assertEquals("content://com.example.radioia.fileprovider/updates/radioia-update.apk", installer.data?.toString())
        // The recorded version now counts as installed: 2.0 is no longer offered.
        assertOffer(false, "2.0", available = false, required = false)
    }

    @Test
    fun versionRules() {
        // Forced applies only to a newer version; versions compare part by part, as numbers.
        assertOffer(true, "1.2.1", available = true, required = true)
        assertOffer(true, "1.0", available = false, required = false)
        assertOffer(false, "0.9", available = false, required = false)
        // Compared as text, "1.10" would sort before "1.2"; compared as numbers its second part,
        // 10, is large, so it counts as newer.
        assertOffer(false, "1.10", available = true, required = false)
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpen() {
        shadowOf(app.activity.get().packageManager).setCanRequestPackageInstalls(false)
        app.vm.downloadAndInstallApk(app.activity.get())
        // Once the download flag drops, the permission check has run.
        waitFor { !app.vm.isDownloadingUpdate }
        val settings = shadowOf(app.activity.get().application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings intent names this app's own package.
        assertEquals("package:com.example.radioia", settings.data?.toString())
    }

    @Test
    fun failedDownloadShowsTheError() {
        shadowOf(app.activity.get().packageManager).setCanRequestPackageInstalls(true)
        // Under this path the server answers the APK download with 404.
        app.vm.updateServerUrl(server.url + "/sem-servidor")
        app.vm.downloadAndInstallApk(app.activity.get())
        waitFor { !app.vm.isDownloadingUpdate }
        // The error text is "HTTP" followed by the status code.
        assertEquals("HTTP 404", app.vm.updateDownloadError)
        // A failed download records no installed version.
        assertFalse(app.vm.prefs.contains("last_installed_version"))
    }

    @Test
    fun downloadBannerShowsForItsDurationAndCanBeClosed() {
        // A banner lasting 2000 ms.
        server.post("/admin/app-download", """{"durationMs":2000}""")
        waitFor { app.vm.showAppDownloadBanner }
        // Steps of 200 ms move the device clock, so the 2 s banner runs out in about ten rounds.
        waitFor(stepMs = 200) { !app.vm.showAppDownloadBanner }
        server.post("/admin/app-download", """{"durationMs":60000}""")
        waitFor { app.vm.showAppDownloadBanner }
        app.vm.dismissAppDownloadBanner()
        // Dismissing hides the banner at once, long before its 60 s run out.
        assertFalse(app.vm.showAppDownloadBanner)
    }

    companion object {
        @ClassRule @JvmField
        val server = StubServer()
    }
}
