/*
 * Tests account flows against one StubServer shared by the class, with a fresh App for each test.
 * Callback-style calls are turned into plain return values by answer, so each assertion compares
 * the whole (success, message) pair that a call delivered. Results are then checked through a
 * later login, the saved preferences and the events the app received. The components of newUser
 * are used as username, id and token.
 */
package com.example.radioia

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.radioia.data.RecoverPasswordRequest
import com.example.radioia.data.RegisterRequest
import com.example.radioia.data.SocketHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith

/** Register, login, logout, password recovery by question and by code, profile. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    private lateinit var app: App

    @Before
    fun start() {
        app = App(server)
    }

    @After
    fun stop() = app.close()

    /** Runs a view-model call that answers through onResult, and returns what it answered. */
    private fun <T> answer(call: ((T, String?) -> Unit) -> Unit): Pair<T, String?> {
        // This stays null until the callback fires, which is the condition the wait below tests.
        var result: Pair<T, String?>? = null
        call { ok, msg -> result = ok to msg }
        waitFor { result != null }
        return result!!
    }

    /**
     * Login reports through the same (Boolean, String?) callback shape, so its pair can be
     * compared whole.
     */
    private fun login(username: String, password: String) =
        answer<Boolean> { done -> app.vm.login(com.example.radioia.data.LoginRequest(username, password)) { ok, msg -> done(ok, msg) } }

    @Test
    fun registerCreatesTheAccount() {
        val request = RegisterRequest("novo@radio.test", "novo", "segredo", listOf("rock"), "feminino", "Pet?", "Rex")
        assertEquals(true to "Cadastro realizado com sucesso! Faça login.", answer<Boolean> { done -> app.vm.register(request) { ok, msg -> done(ok, msg) } })
        // Logging in with the new credentials proves the account exists. The tastes given at
        // registration come back on the user.
        assertTrue(login("novo", "segredo").first)
        assertEquals(listOf("rock"), app.vm.currentUser!!.musicalTastes)
    }

    @Test
    fun registerShowsTheServersError() {
        // Only the username is needed here. Reusing it with a different email still hits the
        // duplicate check.
        val (taken) = server.newUser("usado")
        val again = RegisterRequest("outro@radio.test", taken, "x")
        assertEquals(false to "Usuário ou e-mail já cadastrado.", answer<Boolean> { done -> app.vm.register(again) { ok, msg -> done(ok, msg) } })
        // With email and password blank, the server names the missing fields in its message.
        val empty = RegisterRequest("", "semEmail", "")
        assertEquals(false to "Preencha os campos: email, password.", answer<Boolean> { done -> app.vm.register(empty) { ok, msg -> done(ok, msg) } })
    }

    @Test
    fun loginSavesTheSessionAndRestoresItOnRestart() {
        val (name, id) = server.newUser("leo")
        app.login(name)
        assertEquals(id, app.vm.currentUser!!.id)
        // The token is kept in preferences, and the restart below relies on it.
        assertTrue(app.vm.prefs.getString("user_token", null)!!.isNotEmpty())
        // The socket reconnected with the token: the server sent this user's data.
        assertTrue(app.received("onUserDataUpdated").isNotEmpty())

        // A restart: the process's activity, service and socket go; the saved preferences stay.
        app.activity.pause().stop().destroy()
        app.service.destroy()
        // Dropping the shared socket makes the new App reconnect instead of reusing the old
        // connection.
        SocketHandler.getInstance().disconnect()
        app = App(server)
        // The user is restored from preferences without a new login.
        assertEquals(name, app.vm.currentUser!!.username)
        waitFor { app.received("onUserDataUpdated").isNotEmpty() }
    }

    @Test
    fun wrongPasswordIsRefused() {
        val (name) = server.newUser("rui")
        assertEquals(false to "Usuário ou senha incorretos.", login(name, "errada"))
        assertNull(app.vm.currentUser)
        assertNull(app.vm.prefs.getString("user_token", null))
    }

    @Test
    fun logoutClearsTheSessionAndReconnectsAnonymously() {
        app.login(server.newUser("ivo").first)
        app.vm.logout()
        assertNull(app.vm.currentUser)
        assertNull(app.vm.prefs.getString("user_data", null))
        waitFor { app.vm.isConnected }
        // addFriend needs a signed-in socket, so the server's refusal shows that the reconnect was
        // anonymous.
        app.vm.addFriend("alguem")
        waitFor { app.received("onSocialError").any { it[0] == "Faça login primeiro." } }
    }

    @Test
    fun recoverPasswordBySecurityQuestion() {
        val (name) = server.newUser("gil")
        val email = "$name@radio.test"
        // A known email yields the question with no error message. getSecurityQuestion already
        // takes a callback of this shape, so done is passed in directly.
        assertEquals("Cor favorita?" to null, answer<String?> { done -> app.vm.getSecurityQuestion(email, done) })
        // The stub user's stored answer is azul, so Verde is refused.
        val wrong = answer<Boolean> { done -> app.vm.recoverPassword(RecoverPasswordRequest(email, "Verde", "nova1")) { ok, msg -> done(ok, msg) } }
        assertEquals(false to "Resposta de segurança incorreta.", wrong)
        val right = answer<Boolean> { done -> app.vm.recoverPassword(RecoverPasswordRequest(email, "azul", "nova1")) { ok, msg -> done(ok, msg) } }
        assertEquals(true to "Senha redefinida com sucesso!", right)
        assertTrue(login(name, "nova1").first)
        // An unknown email yields no question and an error message instead.
        assertEquals(null to "E-mail ou usuário não encontrado.", answer<String?> { done -> app.vm.getSecurityQuestion("ninguem@radio.test", done) })
    }

    @Test
    fun resetPasswordByCode() {
        val (name) = server.newUser("bel")
        val email = "$name@radio.test"
        // Spaces around the email are tolerated.
        assertTrue(answer<Boolean> { done -> app.vm.requestPasswordResetCode(" $email ") { ok, msg -> done(ok, msg) } }.first)
        val code = server.resetCode(name)
        // This always sends a wrong code: if the real code were 000000, 111111 is sent instead.
        val wrong = answer<Boolean> { done -> app.vm.resetPasswordWithCode(email, "000000".takeIf { it != code } ?: "111111", "nova2") { ok, msg -> done(ok, msg) } }
        assertEquals(false to "Código incorreto ou expirado.", wrong)
        // The code and password are padded with spaces, yet the later login with plain nova2
        // succeeds, so the padding never reaches the stored password.
        assertTrue(answer<Boolean> { done -> app.vm.resetPasswordWithCode(email, " $code ", " nova2 ") { ok, msg -> done(ok, msg) } }.first)
        assertTrue(login(name, "nova2").first)
        // A name with no account gets false.
        assertFalse(answer<Boolean> { done -> app.vm.requestPasswordResetCode("ninguem") { ok, msg -> done(ok, msg) } }.first)
    }

    @Test
    fun profileShowsUserDataAndSavesEdits() {
        val (name, _, token) = server.newUser("ada")
        app.login(name)
        // Three requests raise the count to 3, which the profile shows as level 2, Ouvinte Fiel
        // and the 🎵 badge.
        repeat(3) { app.vm.requestSong("Perfil $it", "", null, "padrao", "") }
        waitFor { app.vm.userRequestCount == 3 }
        assertEquals(2, app.vm.userLevel)
        assertEquals("Ouvinte Fiel", app.vm.userLevelTitle)
        assertEquals("🎵", app.vm.userBadge)
        assertEquals(3, app.vm.songRequestHistory.size)

        app.vm.updateProfile("Amo jazz", "🎷", listOf("jazz"), "feminino")
        waitFor { app.received("onUserProfileUpdated").isNotEmpty() }
        assertEquals("Amo jazz", app.vm.currentUser!!.bio)
        // A second connection with the same token reads the profile back from the server. This
        // checks the edit where it was stored, not only in the app's copy.
        Peer(server, token, "user_profile_data").use { peer ->
            peer.socket.emit("get_user_profile", JSONObject().put("username", name))
            val saved = peer.last("user_profile_data") as JSONObject
            assertEquals("🎷", saved.getString("avatar"))
            assertEquals("feminino", saved.getString("gender"))
            assertEquals("jazz", saved.getJSONArray("musicalTastes").getString(0))
        }
    }

    /**
     * JUnit's ClassRule starts this server before the class's first test and stops it after the
     * last.
     */
    companion object {
        @ClassRule @JvmField
        val server = StubServer()
    }
}
