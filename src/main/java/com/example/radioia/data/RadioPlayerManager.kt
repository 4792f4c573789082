package com.example.radioia.data

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlin.math.abs

/**
 * Singleton holding two ExoPlayers: a voice/music channel and a background channel for the looping
 * beat or a one-shot voiceover.
 */
class RadioPlayerManager private constructor(private val context: Context) {
    // Dois players principais:
    // 1. voicePlayer: Reproduz a locução IA (TTS) ou a música conforme o state.phase.
    // 2. backgroundPlayer: Reproduz o beat ambiente (bgUrl) em loop durante TTS, ou o som de "vinheta" de voiceover.
    private var voicePlayer: ExoPlayer? = null
    private var backgroundPlayer: ExoPlayer? = null
    
    private var isMuted = false
    private var isPlaying = false
    private var currentPhase = "idle"
    private var serverUrl = "https://audio-host.example"
    
    // Rastreadores de URLs atuais para evitar recarregar/reprepara o player à toa
    private var currentTtsUrl: String? = null
    private var currentMusicUrl: String? = null

    init {
        initializePlayers()
    }

    private fun initializePlayers() {
        try {
            // 1. Jogador Principal de Voz / Música
            voicePlayer = ExoPlayer.Builder(context).build().apply {
                repeatMode = Player.REPEAT_MODE_OFF
            }

            // 2. Jogador de Fundo (BG Beat ou Voiceover de Música)
            backgroundPlayer = ExoPlayer.Builder(context).build().apply {
                // With REPEAT_MODE_ONE the beat never reaches STATE_ENDED. Only playVoiceover
                // switches repeat off, so the listener below fires only for a voiceover.
                repeatMode = Player.REPEAT_MODE_ONE
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_ENDED) {
                            // Se o voiceover IA terminar, restaurar o volume da música principal
                            val title = currentMediaItem?.mediaMetadata?.title?.toString()
                            // The title "Locutor IA" is how a voiceover is recognized, here and in
                            // the music phase. It must match the title set in playVoiceover.
                            if (title == "Locutor IA") {
                                // Restores the music to full volume, undoing the 0.25 duck.
                                voicePlayer?.volume = if (isMuted) 0f else 1.0f
                                Log.d("RadioPlayerManager", "Voiceover finalizado. Volume da música restaurado.")
                            }
                        }
                    }
                })
            }
            Log.d("RadioPlayerManager", "Jogadores ExoPlayer iniciados com sucesso.")
        } catch (e: Exception) {
            Log.e("RadioPlayerManager", "Erro ao inicializar players: ${e.message}")
        }
    }

    /**
     * Clearing both trackers makes the next sync re-prepare even absolute URLs, which would
     * otherwise compare equal and be kept.
     */
    fun setServerUrl(url: String) {
        if (serverUrl != url) {
            serverUrl = url
            // Se o servidor mudar, limpamos as referências para forçar recarregamento
            currentTtsUrl = null
            currentMusicUrl = null
        }
    }

    fun getServerUrl(): String = serverUrl

    fun getMuted(): Boolean = isMuted

    fun getVoicePlayer(): ExoPlayer? = voicePlayer
    fun getBackgroundPlayer(): ExoPlayer? = backgroundPlayer

    /**
     * Sincroniza os players com o estado atual da Rádio vindo do servidor
     */
    fun syncWithState(state: RadioState) {
        // Both players are null after release, so every sync becomes a no-op.
        val vc = voicePlayer ?: return
        val bg = backgroundPlayer ?: return

        // A missing item, a stopped radio or the idle phase all pause. Any phase other than tts or
        // music marks the radio as playing but leaves the players untouched.
        if (!state.playing || state.item == null || state.phase == "idle") {
            pause()
            return
        }

        isPlaying = true
        currentPhase = state.phase
        
        val item = state.item
        // A null elapsed time means start from the beginning, since the seeks below are skipped at
        // 0.
        val targetElapsedMs = state.elapsedMs ?: 0L

        if (state.phase == "tts") {
            // MODO TTS IA: Reproduzir a locução narrada no canal principal (voicePlayer)
            // e o beat climático no fundo (backgroundPlayer)
            
            currentMusicUrl = null

            val rawTtsUrl = item.ttsUrl ?: ""
            val ttsUrl = if (rawTtsUrl.startsWith("http")) {
                rawTtsUrl
            } else {
                val path = if (rawTtsUrl.startsWith("/")) rawTtsUrl else "/$rawTtsUrl"
                "$serverUrl$path"
            }

            // A null or empty bgUrl becomes null, which pauses the background channel.
            val bgUrl = item.bgUrl?.takeIf { it.isNotEmpty() }?.let {
                if (it.startsWith("http")) it else {
                    val path = if (it.startsWith("/")) it else "/$it"
                    "$serverUrl$path"
                }
            }

            // 1. Preparar Canal da Voz IA (voicePlayer)
            if (currentTtsUrl != ttsUrl) {
                currentTtsUrl = ttsUrl
                try {
                    val metadata = MediaMetadata.Builder()
                        .setTitle(item.songTitle ?: "Locução Locutor IA")
                        .setArtist("Rádio IA")
                        .build()
                    
                    val mediaItem = MediaItem.Builder()
                        .setUri(Uri.parse(ttsUrl))
                        .setMediaMetadata(metadata)
                        .build()
                    
                    vc.setMediaItem(mediaItem)
                    vc.prepare()
                    
                    // Sincronizar posição final calculada
                    if (targetElapsedMs > 0) {
                        vc.seekTo(targetElapsedMs)
                    }
                    // The volume is reset here because a music phase may have left it ducked at
                    // 0.25.
                    vc.volume = if (isMuted) 0f else 1.0f
                    vc.playWhenReady = true
                    Log.d("RadioPlayerManager", "TTS novo com metadados: $ttsUrl em ${targetElapsedMs}ms")
                } catch (e: Exception) {
                    Log.e("RadioPlayerManager", "Erro ao preparar áudio TTS: ${e.message}")
                }
            } else {
                // TTS já está tocando ou preparado, verificar clock para evitar drift grande
                val currentPos = vc.currentPosition
                val drift = abs(currentPos - targetElapsedMs)
                // Up to 3000 ms of drift is tolerated. For example, position 10500 against target
                // 14000 is a drift of 3500, so it seeks.
                if (drift > 3000) { // Se estiver mais de 3 segs fora de sincronia, sincroniza
                    vc.seekTo(targetElapsedMs)
                    Log.d("RadioPlayerManager", "Sync TTS drift ${drift}ms -> ${targetElapsedMs}ms")
                }
                if (!vc.isPlaying) vc.playWhenReady = true
            }

            // 2. Preparar Canal de Fundo de Beat IA (backgroundPlayer)
            if (bgUrl != null) {
                // 0.12 is the same beat level setMute restores.
                bg.volume = if (isMuted) 0f else 0.12f // Efeito de beat ambiente suave e elegante
                
                val bgCurrentUri = bg.currentMediaItem?.localConfiguration?.uri?.toString()
                // This compares against what the player actually holds, so a voiceover left on
                // this channel is replaced by the beat.
                if (bgCurrentUri != bgUrl) {
                    try {
                        val bgMediaItem = MediaItem.fromUri(Uri.parse(bgUrl))
                        // A voiceover left repeat off; the beat loops again.
                        bg.repeatMode = Player.REPEAT_MODE_ONE
                        bg.setMediaItem(bgMediaItem)
                        bg.prepare()
                        // Every client lands at the same point in a 30 s cycle. For example,
                        // elapsed 47000 seeks to 17000.
                        bg.seekTo(targetElapsedMs % 30000L) // Simboliza loop interno a cada 30s
                        bg.playWhenReady = true
                        Log.d("RadioPlayerManager", "Beat novo: $bgUrl")
                    } catch (e: Exception) {
                        Log.e("RadioPlayerManager", "Erro ao preparar beat de fundo: ${e.message}")
                    }
                } else {
                    // Verificar sync de loop do beat
                    val expected = targetElapsedMs % 30000L
                    val drift = abs(bg.currentPosition - expected)
                    // Near the wrap point, position 29500 against an expected 500 is a drift of
                    // 29000, so it seeks.
                    if (drift > 3000) {
                        bg.seekTo(expected)
                    }
                    if (!bg.isPlaying) bg.playWhenReady = true
                }
            } else {
                bg.pause()
            }

        } else if (state.phase == "music") {
            // MODO MÚSICA NORMAL: Reproduzir a música original no canal principal (voicePlayer)
            // O backgroundPlayer deve estar pausado de beats, a menos que houvesse o voiceover.
            
            currentTtsUrl = null
            
            // Se o bg player estiver tocando o voiceover oficial da IA durante a música, não o paramos
            val isVoiceoverPlaying = (bg.isPlaying || (bg.playWhenReady && bg.playbackState == Player.STATE_BUFFERING)) &&
                bg.currentMediaItem?.mediaMetadata?.title?.toString() == "Locutor IA"
            // The background channel keeps playing only while a voiceover is audible or still
            // buffering to start. Otherwise any beat is paused.
            if (!isVoiceoverPlaying) {
                bg.pause()
            }

            val musicExt = item.audioExt ?: "m4a"
            // With no audioUrl the path falls back to /data/<videoId>.<ext>, for example
            // "/data/abc.m4a" when audioExt is null.
            val audioUrl = item.audioUrl ?: "/data/${item.videoId}.$musicExt"
            val fullMusicUrl = if (audioUrl.startsWith("http")) {
                audioUrl
            } else {
                val path = if (audioUrl.startsWith("/")) audioUrl else "/${audioUrl}"
                "$serverUrl$path"
            }

            // Abaixa o áudio da música para o Locutor entrar acima enquanto o voiceover toca
            vc.volume = if (isMuted) 0f else if (isVoiceoverPlaying) 0.25f else 1.0f

            if (currentMusicUrl != fullMusicUrl) {
                currentMusicUrl = fullMusicUrl
                try {
                    val metadata = MediaMetadata.Builder()
                        .setTitle(item.songTitle ?: "Música da Rádio")
                        .setArtist("Rádio IA")
                        .build()
                    
                    val mediaItem = MediaItem.Builder()
                        .setUri(Uri.parse(fullMusicUrl))
                        .setMediaMetadata(metadata)
                        .build()
                    
                    vc.setMediaItem(mediaItem)
                    vc.prepare()
                    
                    if (targetElapsedMs > 0) {
                        vc.seekTo(targetElapsedMs)
                    }
                    // The volume was already set above, including any duck for an active
                    // voiceover.
                    vc.playWhenReady = true
                    Log.d("RadioPlayerManager", "Música nova com metadados: $fullMusicUrl em ${targetElapsedMs}ms")
                } catch (e: Exception) {
                    Log.e("RadioPlayerManager", "Erro ao preparar música: ${e.message}")
                }
            } else {
                // Mesma música tocando, verificar drift em relação ao servidor
                val currentPos = vc.currentPosition
                val drift = abs(currentPos - targetElapsedMs)
                if (drift > 3000) {
                    vc.seekTo(targetElapsedMs)
                    Log.d("RadioPlayerManager", "Sync Música drift ${drift}ms -> ${targetElapsedMs}ms")
                }
                if (!vc.isPlaying) vc.playWhenReady = true
            }
        }
    }

    /**
     * Clearing isPlaying makes resume a no-op until the next sync marks the radio as playing
     * again.
     */
    fun pause() {
        isPlaying = false
        voicePlayer?.pause()
        backgroundPlayer?.pause()
        Log.d("RadioPlayerManager", "Players em pausa.")
    }

    fun resume() {
        if (isPlaying) {
            voicePlayer?.play()
            // The background channel is resumed only in the tts phase, not for a voiceover during
            // music.
            if (currentPhase == "tts") {
                backgroundPlayer?.play()
            }
            Log.d("RadioPlayerManager", "Players retomados.")
        }
    }

    /**
     * Unmuting always sets 1.0 and 0.12, whatever duck or voiceover level was in effect.
     */
    fun setMute(mute: Boolean) {
        isMuted = mute
        voicePlayer?.volume = if (mute) 0f else 1.0f
        backgroundPlayer?.volume = if (mute) 0f else 0.12f
        Log.d("RadioPlayerManager", "Muted state changed to: $mute")
    }

    fun toggleMute() {
        setMute(!isMuted)
    }

    /** Toca o voiceover oficial sobre a música, abaixando o volume da música. */
    fun playVoiceover(url: String) {
        try {
            val bg = backgroundPlayer ?: return
            val metadata = MediaMetadata.Builder()
                .setTitle("Locutor IA")
                .setArtist("Rádio IA")
                .build()
            val mediaItem = MediaItem.Builder()
                .setUri(Uri.parse(url))
                .setMediaMetadata(metadata)
                .build()

            // Turning repeat off lets STATE_ENDED fire, so the duck is undone when the voiceover
            // ends.
            bg.repeatMode = Player.REPEAT_MODE_OFF
            bg.setMediaItem(mediaItem)
            bg.prepare()
            
            // Ducking automático para não embolar o áudio
            bg.volume = if (isMuted) 0f else 1.0f
            voicePlayer?.volume = if (isMuted) 0f else 0.25f
            
            bg.playWhenReady = true
            Log.d("RadioPlayerManager", "Voiceover iniciado: $url")
        } catch (e: Exception) {
            Log.e("RadioPlayerManager", "Erro ao tocar voiceover: ${e.message}")
        }
    }

    /**
     * Retorna o progresso atual e duração atual do player de voz / música.
     */
    fun getPlaybackProgress(): Pair<Long, Long> {
        val vc = voicePlayer ?: return Pair(0L, 0L)
        // Returns (0, 0) when released, idle or paused. The duration may be C.TIME_UNSET until the
        // media is known.
        if (currentPhase == "idle" || !isPlaying) return Pair(0L, 0L)
        return Pair(vc.currentPosition, vc.duration)
    }

    /**
     * Players are built only in init, so this instance stays without players after release.
     */
    fun release() {
        voicePlayer?.release()
        backgroundPlayer?.release()
        voicePlayer = null
        backgroundPlayer = null
        Log.d("RadioPlayerManager", "Recursos de áudio liberados.")
    }

    companion object {
        @Volatile
        private var INSTANCE: RadioPlayerManager? = null

        /**
         * Double-checked locking creates a single instance. The application context keeps the
         * singleton from holding an Activity.
         */
        fun getInstance(context: Context): RadioPlayerManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RadioPlayerManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
