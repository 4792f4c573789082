/*
 * Keeps radio playback alive as a foreground service and sits between the socket layer and the UI.
 * On creation it takes the shared RadioPlayerManager, wraps its voice player in a MediaSession,
 * and installs itself as the SocketHandler listener. The listener it displaces is kept as
 * uiListener, and every socket event is passed on to it. Playback, radio-off and voiceover events
 * first update the player, the tuned-in flag and the ongoing notification. Notification buttons
 * come back as ACTION_PLAY or ACTION_STOP intents through onStartCommand.
 */
package com.example.radioia.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.example.radioia.MainActivity
import com.example.radioia.R
import org.json.JSONObject

/**
 * Serviço de Foreground que mantém a reprodução de áudio ativa
 * mesmo quando o app está minimizado ou a tela bloqueada.
 *
 * Implementado com MediaSessionService do Media3 para controle pelo sistema:
 * - Notificação na barra do Android
 * - Controles pelo painel de notificação (Play/Parar)
 */
class RadioPlaybackService : MediaSessionService(), SocketHandler.SocketListener {

    companion object {
        const val CHANNEL_ID = "radio_ia_playback_channel"
        const val NOTIF_ID = 9001
        const val ACTION_PLAY = "com.example.radioia.ACTION_PLAY"
        const val ACTION_STOP = "com.example.radioia.ACTION_STOP"

        // Instância ativa do serviço
        private var instance: RadioPlaybackService? = null
        /**
         * Set in onCreate and cleared in onDestroy, so this returns null whenever no service is
         * alive.
         */
        fun getInstance(): RadioPlaybackService? = instance
    }

    /**
     * Null when the voice player was unavailable at creation, in which case onGetSession also
     * yields null.
     */
    private var mediaSession: MediaSession? = null
    lateinit var playerManager: RadioPlayerManager
    /**
     * Gates playback. Socket state only drives the player while this is true, and only the
     * notification actions set it to true.
     */
    var isTunedIn = false // se o usuário está "sintonizado" (conectado à rádio)

    // Listener da UI que recebe os eventos do socket repassados pelo serviço
    var uiListener: SocketHandler.SocketListener? = null

    // Último título conhecido, usado quando o estado não traz a música atual
    private var lastKnownSongTitle = "Rádio IA"

    override fun onCreate() {
        super.onCreate()
        // Published first so that code reaching the service through getInstance during the rest of
        // onCreate sees it.
        instance = this

        // Must run before startForeground, because from Android O the notification posted there
        // needs its channel to exist.
        createNotificationChannel()

        // Obtém o gerenciador do player (instância compartilhada)
        playerManager = RadioPlayerManager.getInstance(applicationContext)
        val voicePlayer = playerManager.getVoicePlayer()

        if (voicePlayer != null) {
            mediaSession = MediaSession.Builder(this, voicePlayer).build()
            Log.d("RadioPlaybackService", "MediaSession criada.")
        } else {
            Log.e("RadioPlaybackService", "Player de voz nulo!")
        }

        // The listener this replaces (a RadioViewModel created before the service) gets the events
        // on through uiListener.
        uiListener = SocketHandler.getInstance().listener
        // Swapping order matters: the old listener is read before being overwritten, otherwise the
        // UI would stop receiving events.
        SocketHandler.getInstance().listener = this
        
        // Inicia o serviço em foreground para que a notificação apareça na bandeja do sistema imediatamente
        startForeground(NOTIF_ID, buildNotification("Rádio IA", "Aguardando sintonização..."))
        
        Log.d("RadioPlaybackService", "Serviço criado e rodando em foreground.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent, as on a sticky restart, matches neither branch and only keeps the service
        // running.
        when (intent?.action) {
            ACTION_PLAY -> {
                isTunedIn = true
                playerManager.resume()
                uiListener?.onConnect()
            }
            ACTION_STOP -> {
                isTunedIn = false
                playerManager.pause()
                uiListener?.onRadioOff()
                // Rebuilding the notification after isTunedIn becomes false makes the first action
                // target ACTION_PLAY again.
                updateNotification("Rádio IA", "Rádio pausada")
            }
        }
        return START_STICKY // reinicia automaticamente se o Android matar o serviço
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onDestroy() {
        mediaSession?.run {
            // Releases the voice player shared through playerManager, not a copy; later calls
            // through playerManager act on a released player.
            player.release()
            release()
            mediaSession = null
        }
        // Clears the listener only if it is still this service, so a listener installed after
        // onCreate is not erased.
        if (SocketHandler.getInstance().listener == this) {
            SocketHandler.getInstance().listener = null
        }
        instance = null
        super.onDestroy()
        Log.d("RadioPlaybackService", "Serviço destruído.")
    }

    // === NOTIFICAÇÃO ===

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Rádio IA - Reprodução",
                NotificationManager.IMPORTANCE_LOW // IMPORTANCE_LOW evita som de notificação
            ).apply {
                description = "Controles de reprodução da Rádio IA"
                setShowBadge(false)
            }
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(title: String, text: String): Notification {
        // Abre o app ao clicar na notificação
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openAppPending = PendingIntent.getActivity(
            this, 0, openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Botão "Parar" na notificação
        val stopIntent = Intent(this, RadioPlaybackService::class.java).apply {
            action = ACTION_STOP
        }
        // Request codes 0, 1 and 2 keep the three PendingIntents distinct. FLAG_IMMUTABLE is
        // required for PendingIntents targeting Android 12 and later.
        val stopPending = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Botão "Play" na notificação
        val playIntent = Intent(this, RadioPlaybackService::class.java).apply {
            action = ACTION_PLAY
        }
        val playPending = PendingIntent.getService(
            this, 2, playIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The first action's target is picked from isTunedIn when the notification is built. While
        // tuned in it sends ACTION_STOP, otherwise ACTION_PLAY. It therefore follows state changes
        // only when the notification is rebuilt.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentIntent(openAppPending)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setSilent(true)
            .addAction(
                android.R.drawable.ic_media_play,
                "Play",
                if (isTunedIn) stopPending else playPending
            )
            .addAction(android.R.drawable.ic_delete, "Parar", stopPending)
            .build()
    }

    private fun updateNotification(title: String, text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        // Reusing NOTIF_ID replaces the foreground notification in place rather than posting a
        // second one.
        nm.notify(NOTIF_ID, buildNotification(title, text))
    }

    // === SOCKET — lógica centralizada ===

    override fun onConnect() {
        Log.d("RadioPlaybackService", "Socket conectado.")
        uiListener?.onConnect()
    }

    override fun onDisconnect() {
        Log.d("RadioPlaybackService", "Socket desconectado — reconexão automática pelo Socket.io.")
        uiListener?.onDisconnect()
    }

    override fun onIdle() {
        // Pauses even when not tuned in, and the notification text changes either way.
        playerManager.pause()
        updateNotification("Rádio IA", "Aguardando próxima faixa...")
        uiListener?.onIdle()
    }

    override fun onPlaying(state: RadioState) {
        // Define se está tocando com base na fase; em fases desconhecidas usa o campo do servidor
        val forcePlay = when (state.phase) {
            "tts"   -> true
            "music" -> true
            "idle"  -> false
            else    -> state.playing
        }
        // Example: phase "music" with playing=false becomes playing=true. An unknown phase such as
        // "intro" keeps the server's value.
        val correctedState = state.copy(playing = forcePlay)

        // Three cases. Tuned in and playing syncs the player. Tuned in but not playing leaves the
        // player untouched. Not tuned in always pauses.
        if (isTunedIn && forcePlay) {
            playerManager.syncWithState(correctedState)
            
            // Atualiza cache de música se houver item, caso contrário mantém o anterior
            val songTitle = state.item?.songTitle ?: lastKnownSongTitle
            // A null item falls back to the cached title. An empty title is not cached but is
            // still shown, as "♫ " alone.
            if (songTitle.isNotEmpty()) lastKnownSongTitle = songTitle
            
            val body = if (state.phase == "tts") "Locutor IA" else "♫ $songTitle"
            
            updateNotification("Rádio IA ao vivo", body)
        } else if (!isTunedIn) {
            playerManager.pause()
        }

        // Repassa o estado recebido à UI
        uiListener?.onPlaying(state)
    }

    override fun onRadioOff() {
        // Clearing the flag means later onPlaying events pause instead of resuming, until
        // ACTION_PLAY tunes in again.
        isTunedIn = false
        playerManager.pause()
        updateNotification("Rádio IA", "Rádio desligada pelo administrador")
        uiListener?.onRadioOff()
    }

    /**
     * Each forwarder returns Unit through the elvis fallback when no uiListener is set, so the
     * event is simply dropped.
     */
    override fun onQueueUpdated(queueList: List<TrackItem>) = uiListener?.onQueueUpdated(queueList) ?: Unit
    override fun onChatHistory(messages: List<ChatMessage>) = uiListener?.onChatHistory(messages) ?: Unit
    override fun onChatMessage(message: ChatMessage) = uiListener?.onChatMessage(message) ?: Unit
    override fun onListenersCount(count: Int) = uiListener?.onListenersCount(count) ?: Unit
    override fun onPublicStats(stats: RadioStats) = uiListener?.onPublicStats(stats) ?: Unit
    override fun onEmojiReaction(emoji: String) = uiListener?.onEmojiReaction(emoji) ?: Unit
    override fun onDuelStarted(duel: DuelState) = uiListener?.onDuelStarted(duel) ?: Unit
    override fun onDuelVotes(votes: DuelState) = uiListener?.onDuelVotes(votes) ?: Unit
    override fun onDuelEnded() = uiListener?.onDuelEnded() ?: Unit
    override fun onActiveConversations(conversations: List<DMConversation>) = uiListener?.onActiveConversations(conversations) ?: Unit
    override fun onDMHistory(messages: List<DirectMessage>) = uiListener?.onDMHistory(messages) ?: Unit
    override fun onDMMessage(message: DirectMessage) = uiListener?.onDMMessage(message) ?: Unit
    override fun onDMError(error: String) = uiListener?.onDMError(error) ?: Unit
    override fun onSocialError(error: String) = uiListener?.onSocialError(error) ?: Unit
    override fun onNotificationReceived(notif: NotificationItem) = uiListener?.onNotificationReceived(notif) ?: Unit
    override fun onUserProfile(user: User) = uiListener?.onUserProfile(user) ?: Unit
    override fun onUserDataUpdated(payload: UserDataPayload) = uiListener?.onUserDataUpdated(payload) ?: Unit
    override fun onChatWarn(data: String) = uiListener?.onChatWarn(data) ?: Unit
    override fun onToastNotification(success: Boolean, message: String) = uiListener?.onToastNotification(success, message) ?: Unit
    override fun onUserStatusChange(payload: JSONObject) = uiListener?.onUserStatusChange(payload) ?: Unit
    override fun onUserProfileUpdated(bio: String?, avatar: String?, musicalTastes: List<String>) = uiListener?.onUserProfileUpdated(bio, avatar, musicalTastes) ?: Unit
    override fun onShowAppDownload(durationMs: Long) = uiListener?.onShowAppDownload(durationMs) ?: Unit
    
    // Toca o voiceover no próprio serviço quando sintonizado
    override fun onVoiceoverTrigger(url: String, durationMs: Long) {
        if (isTunedIn) {
            // Plain concatenation with no separator added. A base ending in "/api" and a url of
            // "/v.mp3" give "/api/v.mp3" appended as is.
            val fullUrl = playerManager.getServerUrl() + url
            playerManager.playVoiceover(fullUrl)
        }
        // The UI is notified even when the service did not play the voiceover.
        uiListener?.onVoiceoverTrigger(url, durationMs)
    }

    override fun onConversationDeleted(targetUserId: Int) = uiListener?.onConversationDeleted(targetUserId) ?: Unit
    override fun onSuggestionsReceived(suggestions: List<SuggestedSong>) = uiListener?.onSuggestionsReceived(suggestions) ?: Unit
}
