/*
 * Keeps one Socket.IO client connection for the radio app and translates between app calls and
 * server events. connect builds the client from a server URL and an optional token, registers
 * every inbound handler in setupEvents, then opens the socket; disconnect removes the handlers and
 * drops the socket. The emit methods build JSON or plain payloads and send them only while a
 * socket exists, so calls made before connect or after disconnect do nothing. Inbound payloads are
 * parsed with Gson or org.json on the thread that delivers the event, and then runOnMain hands the
 * result to the single listener on the Android main thread. Callers reach the one shared instance
 * through getInstance.
 */
package com.example.radioia.data

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URISyntaxException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The private constructor leaves getInstance as the only way to get an instance, so every caller
 * shares the same socket and listener.
 */
class SocketHandler private constructor() {

    /**
     * This is null before the first connect, after disconnect, and after a malformed URL. Every
     * emitter uses a safe call, so calls made while it is null are dropped.
     */
    private var socket: Socket? = null
    /**
     * One Gson instance serves all handlers. It maps JSON text onto the model classes by field
     * name.
     */
    private val gson = Gson()

    /**
     * Callbacks are always invoked through runOnMain, so they run on the main thread. onPlaying
     * serves both the "playing" and "radio_state" events, and onSocialError also receives
     * connection errors prefixed with "Socket Error: ".
     */
    interface SocketListener {
        fun onConnect()
        fun onDisconnect()
        fun onPlaying(state: RadioState)
        fun onQueueUpdated(queueList: List<TrackItem>)
        fun onChatHistory(messages: List<ChatMessage>)
        fun onChatMessage(message: ChatMessage)
        fun onIdle()
        fun onListenersCount(count: Int)
        fun onPublicStats(stats: RadioStats)
        fun onEmojiReaction(emoji: String)
        fun onDuelStarted(duel: DuelState)
        fun onDuelVotes(votes: DuelState)
        fun onDuelEnded()
        fun onSuggestionsReceived(suggestions: List<SuggestedSong>)
        fun onActiveConversations(conversations: List<DMConversation>)
        fun onDMHistory(messages: List<DirectMessage>)
        fun onDMMessage(message: DirectMessage)
        fun onDMError(error: String)
        fun onSocialError(error: String)
        fun onNotificationReceived(notif: NotificationItem)
        fun onUserProfile(user: User)
        fun onUserDataUpdated(payload: UserDataPayload)
        // bio and avatar are null when the key is absent or JSON null. musicalTastes is empty when
        // the array is missing.
        fun onUserProfileUpdated(bio: String?, avatar: String?, musicalTastes: List<String>)
        // This callback receives the raw JSONObject without any parsing.
        fun onUserStatusChange(payload: JSONObject)
        fun onRadioOff()
        fun onChatWarn(data: String)
        fun onToastNotification(success: Boolean, message: String)
        fun onShowAppDownload(durationMs: Long)
        fun onVoiceoverTrigger(url: String, durationMs: Long)
        fun onConversationDeleted(targetUserId: Int)
    }

    /**
     * If a socket is already connected and no usable token is given, the existing connection is
     * kept. In every other case, including a connected socket with a non-empty token, the socket
     * is rebuilt so the token goes into the new handshake.
     */
    fun connect(serverUrl: String, token: String?) {
        if (socket != null && socket?.connected() == true) {
            Log.d("SocketHandler", "Socket já conectado, atualizando token se necessário.")
            if (token == null || token.isEmpty()) {
                return
            }
        }

        // Tearing down first removes the old socket's handlers. Otherwise the old socket and the
        // new one could both deliver events to the listener.
        disconnect()

        try {
            val options = IO.Options().apply {
                // Reconnection retries without limit, with the delay growing from 1 s to at most 5
                // s. The connect timeout is 20 s.
                reconnection = true
                reconnectionDelay = 1000
                reconnectionDelayMax = 5000
                reconnectionAttempts = Int.MAX_VALUE
                timeout = 20000
                // Only the websocket transport is allowed, so there is no polling fallback.
                transports = arrayOf("websocket")
                // The auth map is attached only for a non-empty token; otherwise the handshake
                // carries no auth payload.
                if (token != null && token.isNotEmpty()) {
                    auth = hashMapOf("token" to token)
                }
            }

            // Separa o prefixo da URL (/radio ou /radio-ia) do host e o usa como caminho do socket.io
            var finalServerUrl = serverUrl
            if (finalServerUrl.endsWith("/")) {
                finalServerUrl = finalServerUrl.dropLast(1)
            }

            val socketPath: String
            if (finalServerUrl.endsWith("/radio")) {
                socketPath = "/radio/socket.io"
                finalServerUrl = finalServerUrl.removeSuffix("/radio")
            } else if (finalServerUrl.endsWith("/radio-ia")) {
                socketPath = "/radio-ia/socket.io"
                finalServerUrl = finalServerUrl.removeSuffix("/radio-ia")
            } else {
                socketPath = "/socket.io"
            }

            options.path = socketPath

            // IO.socket throws URISyntaxException for a malformed URL. In that case socket stays
            // null because disconnect already cleared it.
            socket = IO.socket(finalServerUrl, options)

            // Handlers are registered before connect() so that the connect event cannot fire
            // before a handler exists.
            setupEvents()

            socket?.connect()
            // The log records only whether a token was used, never the token itself.
            Log.d("SocketHandler", "Conectando ao Socket.io: $finalServerUrl (path: $socketPath). Token: ${token != null && token.isNotEmpty()}")

        } catch (e: URISyntaxException) {
            // On a bad URI no listener callback fires; isConnected simply keeps returning false.
            Log.e("SocketHandler", "Erro na URI do socket: ${e.message}")
        }
    }

    /**
     * off() removes every handler, so late events from this socket no longer reach the listener.
     * Calling this with no socket only logs.
     */
    fun disconnect() {
        socket?.disconnect()
        socket?.off()
        socket = null
        Log.d("SocketHandler", "Socket desconectado e limpo.")
    }

    /**
     * Returns false when there is no socket, as well as when the socket exists but is not
     * connected.
     */
    fun isConnected(): Boolean {
        return socket?.connected() == true
    }

    // Emissores de Eventos do Cliente para o Servidor
    fun emitReaction(emoji: String) {
        socket?.emit("emoji_reaction", emoji)
    }

    fun emitUserSintonizado() {
        socket?.emit("user_sintonizado")
    }

    fun emitRadioOff() {
        socket?.emit("radio_off")
    }

    fun emitRequestSync() {
        socket?.emit("request_sync")
    }

    fun emitGetSuggestions() {
        socket?.emit("get_suggestions")
    }

    /**
     * This sends the same "request_song" event as emitRequestSong but with no video_id. It marks
     * the request as suggested, uses the "padrao" dedication type and sends empty dedication text.
     */
    fun emitRequestSuggestedSong(songTitle: String) {
        val payload = JSONObject()
        payload.put("song", songTitle)
        payload.put("suggested", true)
        payload.put("dedicationType", "padrao")
        payload.put("dedication", "")
        socket?.emit("request_song", payload)
    }

    fun emitRequestSong(
        songTitle: String,
        videoId: String,
        dedicatedTo: Int?,
        dedicationType: String?,
        dedicationText: String?
    ) {
        val payload = JSONObject()
        payload.put("song", songTitle)
        payload.put("video_id", videoId)
        // Null arguments are sent as JSONObject.NULL, so the keys stay in the payload with JSON
        // null. Putting a plain null into a JSONObject would remove the key instead.
        payload.put("dedicated_to", dedicatedTo ?: JSONObject.NULL)
        payload.put("dedicationType", dedicationType ?: JSONObject.NULL)
        payload.put("dedication", dedicationText ?: JSONObject.NULL)
        socket?.emit("request_song", payload)
    }

    fun emitSendChatMsg(message: String) {
        socket?.emit("send_chat_msg", message)
    }

    fun emitGetActiveConversations() {
        socket?.emit("get_active_conversations")
    }

    fun emitGetDmHistory(targetUserId: Int) {
        val payload = JSONObject()
        payload.put("targetUserId", targetUserId)
        socket?.emit("get_dm_history", payload)
    }

    fun emitSendDm(receiverId: Int, message: String) {
        val payload = JSONObject()
        payload.put("receiverId", receiverId)
        payload.put("message", message)
        socket?.emit("send_dm", payload)
    }

    fun emitAddFriend(username: String) {
        // The friend and block events send a bare string or int rather than a JSON object.
        socket?.emit("add_friend", username)
    }

    fun emitAcceptFriend(friendId: Int) {
        socket?.emit("accept_friend", friendId)
    }

    fun emitRemoveFriend(friendId: Int) {
        socket?.emit("remove_friend", friendId)
    }

    fun emitBlockUser(username: String) {
        socket?.emit("block_user", username)
    }

    fun emitUnblockUser(userId: Int) {
        socket?.emit("unblock_user", userId)
    }

    fun emitMarkNotificationsRead() {
        socket?.emit("mark_notifications_read")
    }

    fun emitMarkDmsRead(senderId: Int) {
        val payload = JSONObject()
        payload.put("senderId", senderId)
        socket?.emit("mark_dms_read", payload)
    }

    /**
     * The tastes go out as a bare JSON array. update_profile, by contrast, nests them inside an
     * object under "musicalTastes".
     */
    fun emitUpdateTastes(musicalTastes: List<String>) {
        val array = JSONArray()
        for (t in musicalTastes) {
            array.put(t)
        }
        socket?.emit("update_tastes", array)
    }

    /**
     * gender defaults to "outro", and an explicit null is also turned into "outro" by the elvis
     * below.
     */
    fun emitUpdateProfile(bio: String, avatar: String, musicalTastes: List<String>, gender: String? = "outro") {
        val payload = JSONObject()
        payload.put("bio", bio)
        payload.put("avatar", avatar)
        payload.put("gender", gender ?: "outro")
        val array = JSONArray()
        for (t in musicalTastes) {
            array.put(t)
        }
        payload.put("musicalTastes", array)
        socket?.emit("update_profile", payload)
    }

    /**
     * This uses the same event as emitGetUserProfileById; the two differ only in sending the
     * "username" key instead of "userId".
     */
    fun emitGetUserProfile(username: String) {
        val payload = JSONObject()
        payload.put("username", username)
        socket?.emit("get_user_profile", payload)
    }

    fun emitGetUserProfileById(userId: Int) {
        val payload = JSONObject()
        payload.put("userId", userId)
        socket?.emit("get_user_profile", payload)
    }

    fun emitDeleteConversation(targetUserId: Int) {
        val payload = JSONObject()
        payload.put("targetUserId", targetUserId)
        socket?.emit("delete_conversation", payload)
    }

    /**
     * Reads the current socket once and returns if there is none. Each handler parses on the
     * delivering thread and passes only the finished result to runOnMain.
     */
    private fun setupEvents() {
        val s = socket ?: return

        s.on(Socket.EVENT_CONNECT) {
            runOnMain { listener?.onConnect() }
        }

        s.on(Socket.EVENT_DISCONNECT) {
            runOnMain { listener?.onDisconnect() }
        }

        // The first argument may be any object, so only its toString() is used; with no arguments
        // the message falls back to a fixed text.
        s.on(Socket.EVENT_CONNECT_ERROR) { args ->
            val err = if (args.isNotEmpty()) args[0].toString() else "Erro desconhecido"
            Log.e("SocketHandler", "Erro de conexão: $err")
            runOnMain { listener?.onSocialError("Socket Error: $err") }
        }

        // The queue is handled only when the first argument is already a JSONArray. Any other
        // shape is ignored without a callback.
        s.on("queue") { args ->
            if (args.isNotEmpty() && args[0] is JSONArray) {
                val queueArray = args[0] as JSONArray
                val type = object : TypeToken<List<TrackItem>>() {}.type
                val parsed: List<TrackItem> = gson.fromJson(queueArray.toString(), type)
                runOnMain { listener?.onQueueUpdated(parsed) }
            }
        }

        s.on("chat_history") { args ->
            if (args.isNotEmpty()) {
                try {
                    // Accepts either a JSONArray or a string holding one. A parse failure is
                    // logged and the event is dropped.
                    val historyArray = if (args[0] is JSONArray) args[0] as JSONArray else JSONArray(args[0].toString())
                    val type = object : TypeToken<List<ChatMessage>>() {}.type
                    val parsed: List<ChatMessage> = gson.fromJson(historyArray.toString(), type)
                    runOnMain { listener?.onChatHistory(parsed) }
                } catch (e: Exception) {
                    Log.e("SocketHandler", "Erro ao parsear chat_history: ${e.message}")
                }
            }
        }

        s.on("chat_msg") { args ->
            if (args.isNotEmpty()) {
                try {
                    val msgObj = gson.fromJson(args[0].toString(), ChatMessage::class.java)
                    runOnMain { listener?.onChatMessage(msgObj) }
                } catch (e: Exception) {
                    Log.e("SocketHandler", "Erro ao parsear chat_msg: ${e.message} | dados: ${args[0]}")
                }
            }
        }

        s.on("idle") {
            runOnMain { listener?.onIdle() }
        }

        // Both this event and "radio_state" go through the same normalisation and end in
        // onPlaying.
        s.on("playing") { args ->
            if (args.isNotEmpty()) {
                val jsonStr = args[0].toString()
                try {
                    val jobj = JSONObject(jsonStr)
                    // When "playing" is absent, it is derived from "phase". For example,
                    // {"phase":"intro"} gets playing true, while {"phase":"idle"} or a missing
                    // phase gets false. An explicit "playing" value is left untouched.
                    if (!jobj.has("playing")) {
                        val phase = jobj.optString("phase", "idle")
                        jobj.put("playing", phase != "idle")
                    }
                    val state = gson.fromJson(jobj.toString(), RadioState::class.java)
                    runOnMain { listener?.onPlaying(state) }
                } catch (e: Exception) {
                    Log.e("SocketHandler", "Erro ao parsear playing: ${e.message}")
                }
            }
        }

        s.on("radio_state") { args ->
            if (args.isNotEmpty()) {
                val jsonStr = args[0].toString()
                try {
                    val jobj = JSONObject(jsonStr)
                    if (!jobj.has("playing")) {
                        val phase = jobj.optString("phase", "idle")
                        jobj.put("playing", phase != "idle")
                    }
                    val state = gson.fromJson(jobj.toString(), RadioState::class.java)
                    runOnMain { listener?.onPlaying(state) }
                } catch (e: Exception) {
                    Log.e("SocketHandler", "Erro ao parsear radio_state: ${e.message}")
                }
            }
        }

        s.on("listeners_count") { args ->
            if (args.isNotEmpty()) {
                // Any value that is not an integer falls back to 1. A numeric 5 gives "5" and then
                // 5, but "3.0" or "abc" give 1.
                val count = args[0].toString().toIntOrNull() ?: 1
                runOnMain { listener?.onListenersCount(count) }
            }
        }

        s.on("public_stats") { args ->
            if (args.isNotEmpty()) {
                val stats = gson.fromJson(args[0].toString(), RadioStats::class.java)
                runOnMain { listener?.onPublicStats(stats) }
            }
        }

        s.on("emoji_reaction") { args ->
            if (args.isNotEmpty()) {
                val emoji = args[0].toString()
                runOnMain { listener?.onEmojiReaction(emoji) }
            }
        }

        s.on("duel_started") { args ->
            if (args.isNotEmpty()) {
                val duelState = gson.fromJson(args[0].toString(), DuelState::class.java)
                // The duel is forced to active = true whatever the payload says. "duel_ended"
                // carries no payload and only signals the end.
                runOnMain { listener?.onDuelStarted(duelState.copy(active = true)) }
            }
        }

        s.on("duel_votes") { args ->
            if (args.isNotEmpty()) {
                val duelState = gson.fromJson(args[0].toString(), DuelState::class.java)
                runOnMain { listener?.onDuelVotes(duelState.copy(active = true)) }
            }
        }

        s.on("duel_ended") {
            runOnMain { listener?.onDuelEnded() }
        }

        s.on("active_conversations") { args ->
            if (args.isNotEmpty()) {
                try {
                    val jsonStr = args[0].toString()
                    val type = object : TypeToken<List<DMConversation>>() {}.type
                    val parsed: List<DMConversation> = gson.fromJson(jsonStr, type)
                    runOnMain { listener?.onActiveConversations(parsed) }
                } catch (e: Exception) {
                    Log.e("SocketHandler", "Erro ao parsear active_conversations: ${e.message} | dados: ${args[0]}")
                }
            }
        }

        s.on("dm_history") { args ->
            if (args.isNotEmpty()) {
                try {
                    val historyObj = args[0]
                    // Accepts either an object whose "messages" array holds the history, with a
                    // missing array treated as an empty list, or a bare array. Any other type is
                    // ignored.
                    if (historyObj is JSONObject) {
                        val messagesArray = historyObj.optJSONArray("messages") ?: JSONArray()
                        val type = object : TypeToken<List<DirectMessage>>() {}.type
                        val parsed: List<DirectMessage> = gson.fromJson(messagesArray.toString(), type)
                        runOnMain { listener?.onDMHistory(parsed) }
                    } else if (historyObj is JSONArray) {
                        val type = object : TypeToken<List<DirectMessage>>() {}.type
                        val parsed: List<DirectMessage> = gson.fromJson(historyObj.toString(), type)
                        runOnMain { listener?.onDMHistory(parsed) }
                    }
                } catch (e: Exception) {
                    Log.e("SocketHandler", "Erro ao parsear dm_history: ${e.message} | dados: ${args[0]}")
                }
            }
        }

        s.on("dm_message") { args ->
            if (args.isNotEmpty()) {
                val dm = gson.fromJson(args[0].toString(), DirectMessage::class.java)
                runOnMain { listener?.onDMMessage(dm) }
            }
        }

        s.on("dm_error") { args ->
            if (args.isNotEmpty()) {
                runOnMain { listener?.onDMError(args[0].toString()) }
            }
        }

        s.on("social_error") { args ->
            if (args.isNotEmpty()) {
                runOnMain { listener?.onSocialError(args[0].toString()) }
            }
        }

        s.on("new_notification") { args ->
            if (args.isNotEmpty()) {
                val notif = gson.fromJson(args[0].toString(), NotificationItem::class.java)
                runOnMain { listener?.onNotificationReceived(notif) }
            }
        }

        s.on("user_profile_data") { args ->
            if (args.isNotEmpty()) {
                val profile = gson.fromJson(args[0].toString(), User::class.java)
                runOnMain { listener?.onUserProfile(profile) }
            }
        }

        s.on("user_data") { args ->
            if (args.isNotEmpty()) {
                val payload = gson.fromJson(args[0].toString(), UserDataPayload::class.java)
                runOnMain { listener?.onUserDataUpdated(payload) }
            }
        }

        s.on("user_data_updated") { args ->
            if (args.isNotEmpty()) {
                try {
                    val obj = JSONObject(args[0].toString())
                    // isNull is true both for a missing key and for JSON null, so either case
                    // yields a null bio or avatar.
                    val bio = if (obj.isNull("bio")) null else obj.optString("bio")
                    val avatar = if (obj.isNull("avatar")) null else obj.optString("avatar")
                    val tastes = mutableListOf<String>()
                    val arr = obj.optJSONArray("musicalTastes")
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            tastes.add(arr.getString(i))
                        }
                    }
                    // Any exception while reading the array is caught below, logged, and the
                    // update is dropped.
                    runOnMain { listener?.onUserProfileUpdated(bio, avatar, tastes) }
                } catch (e: Exception) {
                    Log.e("SocketHandler", "Erro ao parsear user_data_updated: ${e.message}")
                }
            }
        }

        s.on("user_status_change") { args ->
            if (args.isNotEmpty() && args[0] is JSONObject) {
                val payload = args[0] as JSONObject
                runOnMain { listener?.onUserStatusChange(payload) }
            }
        }

        s.on("radio_off") {
            runOnMain { listener?.onRadioOff() }
        }

        s.on("chat_warn") { args ->
            if (args.isNotEmpty()) {
                try {
                    val data = args[0]
                    // An object yields its "message" field, or the whole object's text when that
                    // field is missing. Any other value is converted to its string form.
                    val msg = if (data is JSONObject) {
                        data.optString("message", data.toString())
                    } else {
                        data.toString()
                    }
                    runOnMain { listener?.onChatWarn(msg) }
                } catch (e: Exception) {
                    // If extraction fails, the raw first argument is forwarded, so the warning is
                    // still shown.
                    runOnMain { listener?.onChatWarn(args[0].toString()) }
                }
            }
        }

        s.on("toast_notification") { args ->
            if (args.isNotEmpty()) {
                val data = args[0]
                if (data is JSONObject) {
                    // success defaults to true and message to an empty string. A non-object
                    // payload is treated as a successful toast whose text is the payload.
                    val success = data.optBoolean("success", true)
                    val msg = data.optString("message", "")
                    runOnMain { listener?.onToastNotification(success, msg) }
                } else {
                    runOnMain { listener?.onToastNotification(true, data.toString()) }
                }
            }
        }

        // The duration is 20000 ms when there are no arguments, when the argument is not an
        // object, or when "durationMs" is absent.
        s.on("show_app_download") { args ->
            val durationMs = if (args.isNotEmpty() && args[0] is JSONObject) {
                (args[0] as JSONObject).optLong("durationMs", 20000L)
            } else {
                20000L
            }
            runOnMain { listener?.onShowAppDownload(durationMs) }
        }

        s.on("voiceover_trigger") { args ->
            if (args.isNotEmpty() && args[0] is JSONObject) {
                val payload = args[0] as JSONObject
                // An empty or missing URL suppresses the callback; the duration defaults to 3000
                // ms.
                val url = payload.optString("url", "")
                val dur = payload.optLong("durationMs", 3000L)
                if (url.isNotEmpty()) {
                    runOnMain { listener?.onVoiceoverTrigger(url, dur) }
                }
            }
        }

        s.on("conversation_deleted") { args ->
            if (args.isNotEmpty() && args[0] is JSONObject) {
                val data = args[0] as JSONObject
                // -1 marks a missing or non-integer id, and those events are dropped.
                val targetUserId = data.optInt("targetUserId", -1)
                if (targetUserId != -1) {
                    runOnMain { listener?.onConversationDeleted(targetUserId) }
                }
            }
        }

        s.on("suggestions_list") { args ->
            if (args.isNotEmpty()) {
                try {
                    val jsonStr = args[0].toString()
                    val type = object : TypeToken<List<SuggestedSong>>() {}.type
                    val parsed: List<SuggestedSong> = gson.fromJson(jsonStr, type)
                    runOnMain { listener?.onSuggestionsReceived(parsed) }
                } catch (e: Exception) {
                    Log.e("SocketHandler", "Erro ao parsear suggestions_list: ${e.message} | dados: ${args[0]}")
                }
            }
        }
    }

    /**
     * Runs the block inline when already on the main looper; otherwise it posts the block to the
     * main thread's queue.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * Declared after the methods but set during construction, before any handler can call
     * runOnMain.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object {
        // The volatile field combined with the second null check inside synchronized creates
        // exactly one instance, even when threads race on the first call.
        @Volatile
        private var INSTANCE: SocketHandler? = null

        fun getInstance(): SocketHandler {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: SocketHandler().also { INSTANCE = it }
            }
        }
    }

    /**
     * The listener is read when the block runs on the main thread, not when the event arrives.
     * Events therefore reach whichever listener is set at that moment, and are dropped while it is
     * null.
     */
    var listener: SocketListener? = null
}
