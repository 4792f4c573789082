/*
 * Provides the shared test harness, whose every check goes through waitFor because socket replies
 * are posted to the main looper from other threads. StubServer starts the node radio server as a
 * child process on a free port for one test class and offers HTTP helpers. Peer is a second
 * Socket.IO client. App builds MainActivity and its service with Robolectric and records every
 * socket callback, and waitFor polls conditions while running the main looper. A test class holds
 * one StubServer as a ClassRule, then builds an App that connects to its url and Peers with tokens
 * from newUser.
 */
package com.example.radioia

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.example.radioia.data.LoginRequest
import com.example.radioia.data.RadioPlaybackService
import com.example.radioia.data.SocketHandler
import com.example.radioia.viewmodel.RadioViewModel
import io.socket.client.IO
import io.socket.client.Socket
import java.io.Closeable
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Robolectric
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Runs the radio server stand-in (stubs/radio-server.js) on a free port, for a test class. */
class StubServer(private val ttsMs: Long = 600, private val musicMs: Long = 1500) : ExternalResource() {
    private lateinit var process: Process
    /**
     * Every line the server printed after its first, collected by a daemon thread so resetCode can
     * search it.
     */
    private val output = CopyOnWriteArrayList<String>()
    lateinit var url: String

    /**
     * Port 0 lets the server choose a free port; its first output line must be its base URL, read
     * here before the reader thread takes over the stream.
     */
    public override fun before() {
        // Stderr is merged into stdout, so error lines land in output too.
        process = ProcessBuilder("node", "stubs/radio-server.js", "0")
            .redirectErrorStream(true)
            .apply { environment()["TTS_MS"] = "$ttsMs"; environment()["MUSIC_MS"] = "$musicMs" }
            .start()
        val reader = process.inputStream.bufferedReader()
        url = reader.readLine()
        // Daemon, so a blocked read never keeps the JVM alive; draining also keeps the child from
        // stalling on a full pipe.
        thread(isDaemon = true) { reader.forEachLine { output.add(it) } }
    }

    override fun after() = process.destroy()

    /**
     * Sends the body as given with no content type; any status of 400 or more is read from the
     * error stream, so its JSON body is still returned, and a non-JSON body throws.
     */
    fun post(path: String, body: String = "{}"): JSONObject {
        val connection = URL(url + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().readText())
    }

    /** Registers and logs in a new user (a name made unique here); returns its name, id and token. */
    fun newUser(name: String, tastes: String = "[]"): Triple<String, Int, String> {
        // The counter is shared by every instance, so names stay unique across classes in one JVM,
        // e.g. "dj" with the counter at 4 becomes "dj5".
        val username = "$name${users.incrementAndGet()}"
        // The register reply is ignored; if the account wasn't created, the login reply lacks
        // "user" and getJSONObject throws.
        post("/api/register", """{"email":"$username@radio.test","username":"$username","password":"senha1","musicalTastes":$tastes,
            |"securityQuestion":"Cor favorita?","securityAnswer":"Azul"}""".trimMargin())
        val login = post("/api/login", """{"username":"$username","password":"senha1"}""")
        return Triple(username, login.getJSONObject("user").getInt("id"), login.getString("token"))
    }

    /** The code that the server's mail stand-in printed for this user. */
    fun resetCode(username: String): String {
        val prefix = "[mail stand-in] reset code for $username: "
        // Waits up to waitFor's timeout for the line; the last match wins if more than one code
        // was printed.
        waitFor { output.any { it.startsWith(prefix) } }
        return output.last { it.startsWith(prefix) }.removePrefix(prefix)
    }

    private companion object {
        val users = AtomicInteger()
    }
}

/** Another listener of the radio: a plain Socket.IO client that records what it receives. */
class Peer(server: StubServer, token: String?, vararg events: String) : Closeable {
    /**
     * Pairs of event name and first argument only, in arrival order; thread-safe because Socket.IO
     * callbacks run off the test thread.
     */
    val received = CopyOnWriteArrayList<Pair<String, Any?>>()
    val socket: Socket = IO.socket(server.url, IO.Options().apply {
        transports = arrayOf("websocket")
        // A null token connects with no auth, as a listener who isn't signed in.
        if (token != null) auth = mapOf("token" to token)
    })

    init {
        // Listeners are registered before connect, so nothing sent on connection is missed.
        events.forEach { event -> socket.on(event) { args -> received.add(event to args.firstOrNull()) } }
        socket.connect()
        waitFor { socket.connected() }
    }

    /**
     * Waits for at least one such event, then returns the newest one's argument; earlier ones stay
     * in received.
     */
    fun last(event: String): Any? {
        waitFor { received.any { it.first == event } }
        return received.last { it.first == event }.second
    }

    /** Leaves once the server has answered a round trip, so what was emitted before has arrived. */
    override fun close() {
        val answered = java.util.concurrent.CountDownLatch(1)
        // get_suggestions serves only as a round trip; registered with once before the emit so the
        // reply can't be missed, and after 5 s without it the socket disconnects anyway.
        socket.once("suggestions_list") { answered.countDown() }
        socket.emit("get_suggestions")
        answered.await(5, java.util.concurrent.TimeUnit.SECONDS)
        socket.disconnect()
    }
}

/** The app as the launcher starts it, with the service the activity starts, pointed at the server. */
class App(server: StubServer?) : Closeable {
    /**
     * setup takes the activity through create, start and resume, and onCreate starts the service.
     */
    val activity = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    ).setup()
    /**
     * Robolectric only records the activity's startService, so the service is built from that
     * intent and created here.
     */
    val service = Robolectric.buildService(
        RadioPlaybackService::class.java,
        shadowOf(activity.get().application).nextStartedService
    ).create()
    /**
     * The same view-model instance the activity's screens use.
     */
    val vm: RadioViewModel = ViewModelProvider(activity.get())[RadioViewModel::class.java]

    /** Every socket event that reached the app's listener, with its arguments. */
    val events = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    init {
        // The activity must already have set a listener, hence the !!; it is wrapped in a proxy
        // that records each call's method name and arguments, then forwards the call unchanged.
        val listener = SocketHandler.getInstance().listener!!
        SocketHandler.getInstance().listener = Proxy.newProxyInstance(
            listener.javaClass.classLoader, arrayOf(SocketHandler.SocketListener::class.java)
        ) { _, method, args ->
            events.add(method.name to (args?.toList() ?: emptyList()))
            // Java passes null args for a method with no parameters, so an empty array is spread
            // instead.
            method.invoke(listener, *(args ?: emptyArray()))
        } as SocketHandler.SocketListener
        // With a null server the URL is left as it is and no connection is awaited.
        if (server != null) {
            vm.updateServerUrl(server.url)
            waitFor { vm.isConnected }
        }
    }

    /** Signs in through the view-model, as the Perfil tab does; waits for the server's user_data. */
    fun login(username: String, password: String = "senha1") {
        // Cleared first, so only this login's user_data can satisfy the wait, and received()
        // afterwards holds only events from sign-in on.
        events.clear()
        vm.login(LoginRequest(username, password)) { _, _ -> }
        waitFor { events.any { it.first == "onUserDataUpdated" } }
    }

    /**
     * Argument lists of every recorded call to that listener method, in order, e.g. each
     * onToastNotification call as [flag, message].
     */
    fun received(event: String) = events.filter { it.first == event }.map { it.second }

    override fun close() {
        // The activity goes down through pause and stop to destroy before its service.
        activity.pause().stop().destroy()
        service.destroy()
        // SocketHandler is a singleton that outlives the activity, so its connection is dropped
        // explicitly.
        SocketHandler.getInstance().disconnect()
        // Android keeps SharedPreferences in a process-wide cache, which outlives a test.
        vm.prefs.edit().clear().commit()
    }
}

/**
 * Runs the main looper until the condition holds, as the socket's threads post to it; the device's
 * clock (frames, delays, the players' position) moves on by stepMs each round.
 */
fun waitFor(timeoutMs: Long = 10_000, stepMs: Long = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The condition is checked before the deadline, so one already true returns at once;
        // otherwise an IllegalStateException names the timeout.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Moves the looper's clock by stepMs and runs what falls due; with stepMs 1000 a 3 s
        // countdown ticks once a round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
        // The timeout is wall-clock, so the device clock can run far ahead: with stepMs 1000, the
        // default 10 s allows at most about 1000 rounds, which is about 1000 device seconds.
        Thread.sleep(10)
    }
}
