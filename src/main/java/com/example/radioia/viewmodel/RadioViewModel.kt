/*
 * Holds the radio app's screen state as Compose snapshot state, and sends user actions either to
 * REST calls through the Retrofit ApiService or to emits on the shared SocketHandler.
 * Server-pushed events arrive through the SocketListener callbacks and are folded into that state.
 * They come either straight from SocketHandler or relayed by RadioPlaybackService through its
 * uiListener. Audio is driven through a RadioPlayerManager, taken from the running service when
 * there is one. Construction restores the saved session and builds the REST client before the
 * first state sync. Tuning in starts the progress and suggestion timers, which turnOff, onRadioOff
 * and onCleared stop again.
 */
package com.example.radioia.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.radioia.data.ApiService
import com.example.radioia.data.ChatMessage
import com.example.radioia.data.DMConversation
import com.example.radioia.data.DirectMessage
import com.example.radioia.data.DuelState
import com.example.radioia.data.ForgotPasswordRequest
import com.example.radioia.data.Friend
import com.example.radioia.data.LoginRequest
import com.example.radioia.data.NotificationItem
import com.example.radioia.data.RadioPlaybackService
import com.example.radioia.data.RadioPlayerManager
import com.example.radioia.data.RadioState
import com.example.radioia.data.RadioStats
import com.example.radioia.data.RecoverPasswordRequest
import com.example.radioia.data.RecoverQuestionRequest
import com.example.radioia.data.RegisterRequest
import com.example.radioia.data.ResetPasswordRequest
import com.example.radioia.data.SocketHandler
import com.example.radioia.data.SocketHistory
import com.example.radioia.data.SuggestedSong
import com.example.radioia.data.TrackItem
import com.example.radioia.data.User
import com.example.radioia.data.UserDataPayload
import com.google.gson.Gson
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Implements SocketHandler.SocketListener so that it can be registered either directly on the
 * socket or as the playback service's uiListener; init picks one of the two, and onCleared
 * detaches itself from both.
 */
class RadioViewModel(application: Application) : AndroidViewModel(application), SocketHandler.SocketListener {

    /**
     * Application context rather than an Activity, so the ViewModel can hold it for its whole
     * lifetime.
     */
    private val context: Context = application.applicationContext
    /**
     * Stores server_url, user_token, user_data and last_installed_version; triggerInstall and the
     * update task get internal access.
     */
    internal val prefs: SharedPreferences = context.getSharedPreferences("radio_ia_prefs", Context.MODE_PRIVATE)
    /**
     * One process-wide socket instance, shared with whatever else calls getInstance.
     */
    private val socketHandler = SocketHandler.getInstance()
    private val gson = Gson()

    // Player local compartilhado do Serviço (ou fallback local do Manager)
    private val playerManager: RadioPlayerManager
        get() = RadioPlaybackService.getInstance()?.playerManager ?: run {
            // Resolved again on every access. While the playback service runs, its manager wins;
            // otherwise RadioPlayerManager.getInstance is called once and cached in
            // _localPlayerManager. If the service starts later, later accesses switch to the
            // service's manager.
            if (_localPlayerManager == null) {
                _localPlayerManager = RadioPlayerManager.getInstance(context)
            }
            _localPlayerManager!!
        }

    // Variável de fallback para segurança extra
    private var _localPlayerManager: RadioPlayerManager? = null
    /**
     * Stays null until buildRetrofitClient succeeds; every REST call uses a safe call on it, so a
     * null client ends up in each method's failure branch.
     */
    private var apiService: ApiService? = null

    // ==== UI Estado e Conexão ====
    var serverUrl by mutableStateOf(prefs.getString("server_url", "https://stream.example") ?: "https://stream.example")
        /**
         * The initializer reads the saved address, but init then overwrites both the preference
         * and this field with the default address.
         */
        private set

    /**
     * Null means anonymous listener; it is set together with token by saveSession or
     * loadLocalSession and cleared together by logout.
     */
    var currentUser by mutableStateOf<User?>(null)
        private set

    var token by mutableStateOf<String?>(null)
        private set

    /**
     * Driven only by the socket's onConnect and onDisconnect callbacks.
     */
    var isConnected by mutableStateOf(false)
        private set

    // ==== Play/Pause e Tuning ====
    var radioState by mutableStateOf<RadioState?>(null)
        /**
         * Null while the radio is idle or switched off (onIdle, onRadioOff).
         */
        private set

    /**
     * Forced to false whenever the server phase is idle, even if the state says playing.
     */
    var isPlaying by mutableStateOf(false)
        private set

    /**
     * Local intent to listen. It gates whether incoming state is pushed to the player and whether
     * the timers run, and it is mirrored into the playback service.
     */
    var isTunedIn by mutableStateOf(false)
        private set

    // Progress bar state
    var currentProgressMs by mutableLongStateOf(0L)
        /**
         * Position in milliseconds, advanced every 500 ms by startProgressTimer.
         */
        private set
    /**
     * Track length in milliseconds; item durations from the server are in seconds and are
     * multiplied by 1000.
     */
    var totalDurationMs by mutableLongStateOf(0L)
        private set
    /**
     * At most one progress loop runs at a time, because startProgressTimer cancels the previous
     * job first.
     */
    private var progressJob: Job? = null
    private var suggestionsRefreshJob: Job? = null

    // ==== Chat e Fila ====
    var publicChatMessages by mutableStateOf<List<ChatMessage>>(emptyList())
        /**
         * Capped at 100 messages by onChatMessage.
         */
        private set

    var queueList by mutableStateOf<List<TrackItem>>(emptyList())
        private set

    var activeConversations by mutableStateOf<List<DMConversation>>(emptyList())
        private set

    /**
     * Messages of the conversation in activeDmUser only; replaced by onDMHistory and appended by
     * onDMMessage.
     */
    var activeDmMessages by mutableStateOf<List<DirectMessage>>(emptyList())
        private set

    var activeDmUser by mutableStateOf<DMConversation?>(null)
        private set

    var friendsList by mutableStateOf<List<Friend>>(emptyList())
        private set

    var blockedList by mutableStateOf<List<Friend>>(emptyList())
        private set

    var notificationsList by mutableStateOf<List<NotificationItem>>(emptyList())
        private set

    /**
     * Filled from the history field of the user-data payload.
     */
    var songRequestHistory by mutableStateOf<List<SocketHistory>>(emptyList())
        private set

    var unreadNotificationsCount by mutableIntStateOf(0)
        private set

    // ==== Estatísticas Públicas ====
    var radioStats by mutableStateOf<RadioStats?>(null)
        private set

    // ==== Duelo ====
    var duelState by mutableStateOf(DuelState())
    private var duelJob: Job? = null

    // ==== Reações Flutuantes ====
    var floatingEmojis by mutableStateOf<List<String>>(emptyList())
        private set

    /**
     * Starts at 1 until the server sends a count.
     */
    var listenersCount by mutableIntStateOf(1)
        private set

    // ==== Mute de Áudio ====
    var isMuted by mutableStateOf(false)
        private set

    // ==== Toast / Alertas ====
    var toastMessage by mutableStateOf<String?>(null)
    var isToastSuccess by mutableStateOf(true)
        private set

    // ==== Atualização de Versão ====
    var isUpdateAvailable by mutableStateOf(false)
    /**
     * Set through applyUpdateAvailability from checkForUpdates, using the server's forced flag.
     */
    var isUpdateRequired by mutableStateOf(false) // Atualização obrigatória
    var isDownloadingUpdate by mutableStateOf(false)
    var updateDownloadProgress by mutableStateOf(0f)
    var updateDownloadError by mutableStateOf<String?>(null)
    /**
     * Last version string read from the update endpoint; it stays at 1.0 until a check succeeds.
     */
    var latestServerVersion: String = "1.0" // Armazena a versão do servidor

    /**
     * Changing the address rebuilds the REST client and reconnects the socket with the current
     * token, so both transports follow the new server.
     */
    fun updateServerUrl(url: String) {
        // Tira barra final se houver
        val cleanUrl = if (url.endsWith("/")) url.dropLast(1) else url
        serverUrl = cleanUrl
        prefs.edit().putString("server_url", cleanUrl).apply()
        
        // Atualiza a URL do servidor no RadioPlayerManager
        playerManager.setServerUrl(cleanUrl)

        buildRetrofitClient()
        socketHandler.connect(cleanUrl, token)
    }

    /**
     * Cancelled in onIdle, onPlaying and onCleared.
     */
    private var idleJob: Job? = null

    // Comparação de versões semânticas (retorna positivo se v1 > v2, negativo se v1 < v2, zero se iguais)
    private fun compareVersions(v1: String, v2: String): Int {
        try {
            val parts1 = v1.split(".").mapNotNull { it.toIntOrNull() }
            val parts2 = v2.split(".").mapNotNull { it.toIntOrNull() }
            val length = maxOf(parts1.size, parts2.size)
            for (i in 0 until length) {
                val part1 = parts1.getOrNull(i) ?: 0
                val part2 = parts2.getOrNull(i) ?: 0
                if (part1 != part2) {
                    return part1.compareTo(part2)
                }
            }
        } catch (e: Exception) {
            Log.e("RadioViewModel", "Erro ao comparar versões ($v1 vs $v2): ${e.message}")
        }
        return 0
    }

    // === Auto-Atualizador de Aplicativo (OTA) via Servidor da Rádio ===
    fun checkForUpdates() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val cleanBaseUrl = serverUrl.removeSuffix("/")
                val fullUrl = "$cleanBaseUrl/api/app-version"
                val url = URL(fullUrl)
                val responseText = url.readText().trim()
                
                // Formato esperado: "false,2.0" ou "true,2.0"
                val parts = responseText.split(",")
                if (parts.size >= 2) {
                    // Only the exact text true counts as forced; any other value means optional.
                    val isForced = parts[0] == "true"
                    val latestVersion = parts[1]
                    latestServerVersion = latestVersion
                    
                    // Recupera a versão atual do aplicativo (versionName)
                    var physicalInstalledVersion = "1.0"
                    try {
                        val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        physicalInstalledVersion = pInfo.versionName ?: "1.0"
                    } catch (_: Exception) {}

                    // Se o sistema reportar uma versão física mais antiga do que nosso histórico de preferências,
                    // respeitamos o valor do nosso SharedPreferences.
                    val recordedVersion = prefs.getString("last_installed_version", "1.0") ?: "1.0"
                    // Uses the higher of the stored last_installed_version and the package's
                    // versionName. For example, stored 2.0 and package 1.5 give an effective local
                    // version of 2.0, so server 2.0 reports no update.
                    val localVersionName = if (compareVersions(recordedVersion, physicalInstalledVersion) > 0) {
                        recordedVersion
                    } else {
                        physicalInstalledVersion
                    }

                    val isUpdateAvailable = compareVersions(latestVersion, localVersionName) > 0
                    // Combines the forced flag with availability; this value is only written to
                    // the log below.
                    val isRequired = isForced && isUpdateAvailable

                    // The update flags are applied back on the main thread.
                    withContext(Dispatchers.Main) {
                        applyUpdateAvailability(isUpdateAvailable, isForced)
                    }
                    
                    Log.d("RadioViewModel", "Verificação via Servidor finalizada. Atualização disponível? $isUpdateAvailable (Obrigatória? $isRequired, Servidor: $latestVersion, Local Efetivo: $localVersionName, Local Físico: $physicalInstalledVersion, Último Instalado: $recordedVersion)")
                }
            } catch (e: Exception) {
                Log.e("RadioViewModel", "Erro ao verificar atualizações no servidor da rádio: ${e.message}")
            }
        }
    }

    /**
     * Ignores calls while a download is already flagged, and clears the previous progress and
     * error before starting. Nothing in this method sets isDownloadingUpdate back to false.
     */
    fun downloadAndInstallApk(context: Context) {
        if (isDownloadingUpdate) return
        isDownloadingUpdate = true
        updateDownloadProgress = 0f
        updateDownloadError = null

        viewModelScope.launch(Dispatchers.IO) {
            // The download and install work itself is delegated, receiving this ViewModel so it
            // can report progress and call triggerInstall.
            downloadAndInstallApkTask(context, this@RadioViewModel)
        }
    }

    /**
     * Hands the downloaded APK to the system installer as a content URI from FileProvider.
     */
    internal fun triggerInstall(context: Context, apkFile: File) {
        try {
            // This authority must match the FileProvider declared in the app manifest, or
            // getUriForFile throws and the error toast is shown.
            val authority = "${context.packageName}.fileprovider"
            val apkUri: Uri = FileProvider.getUriForFile(context, authority, apkFile)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // NEW_TASK is needed when the context is not an Activity; the read grant lets the
                // installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("RadioViewModel", "Erro ao iniciar instalação: ${e.message}")
            // Set directly, so isToastSuccess keeps whatever value the previous showToast left.
            toastMessage = "Erro ao iniciar instalação: ${e.message}"
        }
    }

    /**
     * Builds a fresh client for the current serverUrl. On failure, such as a malformed address,
     * apiService keeps its previous value.
     */
    private fun buildRetrofitClient() {
        try {
            // Registra só linha de requisição e status, sem corpos (senhas e tokens)
            val logging = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BASIC
            }
            val httpClient = OkHttpClient.Builder()
                .addInterceptor(logging)
                .build()

            val retrofit = Retrofit.Builder()
                .baseUrl("$serverUrl/")
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            apiService = retrofit.create(ApiService::class.java)
        } catch (e: Exception) {
            Log.e("RadioViewModel", "Erro ao construir Retrofit: ${e.message}")
        }
    }

    /**
     * Restores a session only when both the token and the user JSON are present and non-empty. The
     * socket connects either way, anonymously when the token is null.
     */
    private fun loadLocalSession() {
        val savedToken = prefs.getString("user_token", null)
        val savedUserJson = prefs.getString("user_data", null)
        if (!savedToken.isNullOrEmpty() && !savedUserJson.isNullOrEmpty()) {
            token = savedToken
            val user = gson.fromJson(savedUserJson, User::class.java)
            currentUser = user
        }
        // Conecta no socket inicial
        connectSockets()
    }

    /**
     * Updates memory, then storage, then reconnects the socket, so the new connection carries the
     * new token.
     */
    private fun saveSession(newToken: String, user: User) {
        token = newToken
        currentUser = user
        prefs.edit()
            .putString("user_token", newToken)
            .putString("user_data", gson.toJson(user))
            .apply()
        connectSockets()
    }

    /**
     * Clears the session in memory and in storage, silences playback, and reconnects the socket
     * without a token as a plain listener.
     */
    fun logout() {
        token = null
        currentUser = null
        prefs.edit()
            .remove("user_token")
            .remove("user_data")
            .apply()
        // Reset tuning on logout
        isTunedIn = false
        playerManager.pause()
        socketHandler.disconnect()
        // Reconecta apenas no ouvinte
        connectSockets()
    }

    private fun connectSockets() {
        socketHandler.connect(serverUrl, token)
    }

    // Consultar o estado do servidor via REST na inicialização (ou para sincronização de tela inicial)
    private fun syncRadioState() {
        viewModelScope.launch {
            try {
                val resp = apiService?.getRadioState()
                if (resp != null && resp.isSuccessful) {
                    val state = resp.body()
                    if (state != null) {
                        radioState = state
                        
                        // Se o servidor reportar "idle", forçamos isPlaying = false mesmo com playing=true.
                        val playingNow = if (state.phase == "idle") false else state.playing
                        isPlaying = playingNow
                        currentProgressMs = state.elapsedMs ?: 0L
                        // Item duration is in seconds; for example 215 becomes 215000 ms, and a
                        // missing item or duration becomes 0.
                        totalDurationMs = (state.item?.duration ?: 0) * 1000L
                        
                        // Only a tuned-in listener has audio started from this state, and the
                        // player gets the idle-corrected playing flag.
                        if (isTunedIn) {
                            playerManager.syncWithState(state.copy(playing = playingNow))
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("RadioViewModel", "Erro ao sincronizar estado da rádio via API: ${e.message}")
            }
        }
    }

    // === Funções de Rádio Central ===

    fun tuneIn() {
        isTunedIn = true
        val service = RadioPlaybackService.getInstance()
        service?.apply {
            this.isTunedIn = true
            this.uiListener = this@RadioViewModel
        }
        playerManager.resume()
        socketHandler.emitUserSintonizado()
        startProgressTimer()
        startSuggestionsRefreshTimer()
        syncRadioState() // Sincroniza logo ao conectar para tocar a música atual
        showToast(true, "Você sintonizou na rádio! 📻")
    }

    /**
     * Stops local audio and tells the server, but keeps totalDurationMs; only the position resets.
     */
    fun turnOff() {
        isTunedIn = false
        RadioPlaybackService.getInstance()?.isTunedIn = false
        playerManager.pause() // Para o áudio localmente
        socketHandler.emitRadioOff() // Notifica o servidor
        
        stopProgressTimer()
        stopSuggestionsRefreshTimer()
        currentProgressMs = 0L
        
        showToast(true, "Conexão com a rádio encerrada.")
    }

    /**
     * Reads the mute flag back from the player instead of flipping a local copy, so the UI matches
     * the player.
     */
    fun toggleMute() {
        playerManager.toggleMute()
        isMuted = playerManager.getMuted()
    }

    // === Funções de Autenticação ===

    fun login(request: LoginRequest, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = apiService?.login(request)
                if (resp != null && resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    if (body.success && body.token != null && body.user != null) {
                        saveSession(body.token, body.user)
                        val msg = "Bem-vindo de volta, ${body.user.username}!"
                        toastMessage = msg
                        onResult(true, msg)
                    } else {
                        val err = body.error ?: "Falha ao realizar login."
                        toastMessage = err
                        onResult(false, err)
                    }
                } else {
                    val err = "Usuário ou senha incorretos."
                    toastMessage = err
                    onResult(false, err)
                }
            } catch (e: Exception) {
                val errMsg = "Erro ao conectar com o servidor: ${e.message}"
                toastMessage = errMsg
                onResult(false, errMsg)
            }
        }
    }

    /**
     * Success only shows the server's message; no session is saved and the user still has to log
     * in.
     */
    fun register(request: RegisterRequest, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = apiService?.register(request)
                if (resp != null && resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    if (body.success) {
                        val msg = body.message ?: "Cadastro realizado com sucesso!"
                        toastMessage = msg
                        onResult(true, msg)
                    } else {
                        val err = body.error ?: "Falha ao cadastrar."
                        toastMessage = err
                        onResult(false, err)
                    }
                } else {
                    val err = "Erro na resposta do servidor. Verifique os dados."
                    toastMessage = err
                    onResult(false, err)
                }
            } catch (e: Exception) {
                val errMsg = "Erro ao conectar com o servidor: ${e.message}"
                toastMessage = errMsg
                onResult(false, errMsg)
            }
        }
    }

    /**
     * The callback gets either the question with a null error or a null question with an error
     * text, never both.
     */
    fun getSecurityQuestion(email: String, onResult: (String?, String?) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = apiService?.getSecurityQuestion(RecoverQuestionRequest(email))
                if (resp != null && resp.isSuccessful && resp.body()?.question != null) {
                    onResult(resp.body()!!.question, null)
                } else {
                    val err = "E-mail ou usuário não encontrado."
                    toastMessage = err
                    onResult(null, err)
                }
            } catch (e: Exception) {
                val err = "Erro ao buscar pergunta secreta: ${e.message}"
                toastMessage = err
                onResult(null, err)
            }
        }
    }

    /**
     * Message precedence is the server message, then the server error, then a default chosen by
     * the success flag; the same rule appears in the two password-reset methods below.
     */
    fun recoverPassword(request: RecoverPasswordRequest, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = apiService?.recoverPassword(request)
                if (resp != null && resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    val msg = body.message ?: body.error ?: if (body.success) "Senha redefinida com sucesso!" else "Falha ao redefinir senha."
                    toastMessage = msg
                    onResult(body.success, msg)
                } else {
                    val err = "Erro ao tentar recuperar senha."
                    toastMessage = err
                    onResult(false, err)
                }
            } catch (e: Exception) {
                val err = "Erro de rede: ${e.message}"
                toastMessage = err
                onResult(false, err)
            }
        }
    }

    /**
     * The email is trimmed before sending; the result reaches the UI through the callback and the
     * toast.
     */
    fun requestPasswordResetCode(email: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                val resp = apiService?.forgotPassword(ForgotPasswordRequest(email.trim()))
                if (resp != null && resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    val msg = body.message ?: body.error ?: if (body.success) "Código enviado com sucesso!" else "Erro ao enviar código."
                    toastMessage = msg
                    onResult(body.success, msg)
                } else {
                    val err = "E-mail ou usuário não encontrado."
                    toastMessage = err
                    onResult(false, err)
                }
            } catch (e: Exception) {
                val err = "Erro ao solicitar código: ${e.message}"
                toastMessage = err
                onResult(false, err)
            }
        }
    }

    fun resetPasswordWithCode(email: String, code: String, newPass: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch {
            try {
                // All three values are trimmed, so spaces at the start or end of the new password
                // are removed before sending.
                val resp = apiService?.resetPassword(ResetPasswordRequest(email.trim(), code.trim(), newPass.trim()))
                if (resp != null && resp.isSuccessful && resp.body() != null) {
                    val body = resp.body()!!
                    val msg = body.message ?: body.error ?: if (body.success) "Senha redefinida com sucesso!" else "Código incorreto ou inválido."
                    toastMessage = msg
                    onResult(body.success, msg)
                } else {
                    val err = "Código incorreto ou expirado."
                    toastMessage = err
                    onResult(false, err)
                }
            } catch (e: Exception) {
                val err = "Erro de rede ao redefinir senha: ${e.message}"
                toastMessage = err
                onResult(false, err)
            }
        }
    }

    // === Ações de Interação Interativa via Socket ===

    fun sendReaction(emoji: String) {
        socketHandler.emitReaction(emoji)
    }

    fun sendChatMessage(text: String) {
        socketHandler.emitSendChatMsg(text)
    }

    /**
     * The toast shows at once, before the server has answered; failures come back through socket
     * callbacks.
     */
    fun requestSong(title: String, videoId: String, dedicatedTo: Int?, dedicationType: String?, dedicationText: String?) {
        socketHandler.emitRequestSong(title, videoId, dedicatedTo, dedicationType, dedicationText)
        showToast(true, "Pedido de música enviado! Buscando...")
    }

    /**
     * Replaced by onSuggestionsReceived and emptied by onRadioOff or by a call to getSuggestions
     * with clearList.
     */
    var suggestionsList by mutableStateOf<List<SuggestedSong>>(emptyList())
        private set

    var suggestionRequestedSuccess by mutableStateOf(false)

    var requestedSuggestedSongTitle by mutableStateOf<String?>(null)

    /**
     * Results arrive later through onSuggestionsReceived. With clearList the old entries vanish at
     * once instead of staying until the reply.
     */
    fun getSuggestions(clearList: Boolean = false) {
        if (clearList) {
            suggestionsList = emptyList()
        }
        socketHandler.emitGetSuggestions()
    }

    fun requestSuggestedSong(song: SuggestedSong) {
        // Suggestions are sent to the server as a single text in the form artist - title.
        val fullTitle = "${song.artist} - ${song.title}"
        socketHandler.emitRequestSuggestedSong(fullTitle)
        showToast(true, "Pedido de música sugerida enviado! Buscando...")
        
        // Mostra o status visual otimista durante 3 segundos
        requestedSuggestedSongTitle = fullTitle
        
        // After 3 s the marker is cleared and the list is reloaded from empty. This job is not
        // kept, so a second request within the 3 s does not cancel the first one.
        viewModelScope.launch {
            delay(3000)
            requestedSuggestedSongTitle = null
            getSuggestions(clearList = true) // Recarrega as sugestões
        }
    }

    /**
     * The first refresh comes 60 s after tuning in, then one every 60 s. A refresh only happens
     * while tuned in, connected and logged in. The loop ends when it sees isTunedIn false;
     * stopSuggestionsRefreshTimer cancels it directly.
     */
    private fun startSuggestionsRefreshTimer() {
        suggestionsRefreshJob?.cancel()
        suggestionsRefreshJob = viewModelScope.launch {
            if (!isTunedIn) return@launch
            delay(60_000)
            while (true) {
                if (isTunedIn && isConnected && currentUser != null) {
                    getSuggestions(clearList = false)
                }
                if (!isTunedIn) break
                delay(60_000)
            }
        }
    }

    private fun stopSuggestionsRefreshTimer() {
        suggestionsRefreshJob?.cancel()
        suggestionsRefreshJob = null
    }

    /**
     * Clears the previous messages before asking for the new history, so the old conversation
     * never shows under the new partner. It also marks that partner's messages read. Passing null
     * just closes the conversation.
     */
    fun selectDmUser(conversation: DMConversation?) {
        activeDmUser = conversation
        activeDmMessages = emptyList()
        if (conversation != null) {
            socketHandler.emitGetDmHistory(conversation.resolvedUserId())
            socketHandler.emitMarkDmsRead(conversation.resolvedUserId())
        }
    }

    /**
     * Needs an open conversation; blank text is ignored, but non-blank text is sent untrimmed.
     */
    fun sendDmMessage(text: String) {
        val partner = activeDmUser ?: return
        if (text.trim().isNotEmpty()) {
            socketHandler.emitSendDm(partner.resolvedUserId(), text)
        }
    }

    /**
     * The success toast is shown right away; a server-side rejection comes later through
     * onSocialError.
     */
    fun addFriend(username: String) {
        if (username.trim().isNotEmpty()) {
            socketHandler.emitAddFriend(username)
            showToast(true, "Solicitação de amizade enviada para $username!")
        }
    }

    fun acceptFriend(friendId: Int) {
        socketHandler.emitAcceptFriend(friendId)
        showToast(true, "Solicitação de amizade aceita!")
    }

    fun removeFriend(friendId: Int) {
        socketHandler.emitRemoveFriend(friendId)
        showToast(true, "Amigo removido.")
    }

    fun blockUser(username: String) {
        if (username.trim().isNotEmpty()) {
            socketHandler.emitBlockUser(username)
            showToast(true, "Usuário $username bloqueado.")
        }
    }

    fun unblockUser(userId: Int) {
        socketHandler.emitUnblockUser(userId)
        showToast(true, "Usuário desbloqueado.")
    }

    /**
     * Zeroes the badge at once; the items in notificationsList keep their own read flags.
     */
    fun markNotificationsRead() {
        socketHandler.emitMarkNotificationsRead()
        unreadNotificationsCount = 0
    }

    /**
     * Gender falls back from the argument to the current user's gender, then to outro. The local
     * copy and storage change only when logged in, but the socket emit and the suggestion reload
     * happen in every case.
     */
    fun updateProfile(bio: String, avatar: String, musicalTastes: List<String>, gender: String? = null) {
        viewModelScope.launch {
            val finalGender = gender ?: currentUser?.gender ?: "outro"
            // Atualiza localmente a UI instantaneamente
            currentUser?.let { user ->
                currentUser = user.copy(avatar = avatar, bio = bio, gender = finalGender, musicalTastes = musicalTastes)
                prefs.edit().putString("user_data", gson.toJson(currentUser)).apply()
                showToast(true, "Perfil atualizado com sucesso!")
            }
            // Emite via socket para o backend persistir de fato a nova foto/bio
            socketHandler.emitUpdateProfile(bio, avatar, musicalTastes, finalGender)
            // Recarrega as sugestões imediatamente
            getSuggestions(true)
        }
    }

    fun clearToast() {
        toastMessage = null
    }

    fun deleteConversation(targetUserId: Int) {
        socketHandler.emitDeleteConversation(targetUserId)
    }

    /**
     * Set only from the user-data payload.
     */
    var unreadDmsCount by mutableIntStateOf(0)
        private set

    /**
     * These level fields show defaults until onUserDataUpdated fills them.
     */
    var userLevel by mutableIntStateOf(1)
        private set
    var userLevelTitle by mutableStateOf("Ouvinte Novato")
        private set
    var userBadge by mutableStateOf("🎧")
        private set
    var userRequestCount by mutableIntStateOf(0)
        private set
    var userIsNumberOne by mutableStateOf(false)
        private set

    /**
     * Shown by onShowAppDownload and hidden by its timer or by dismissAppDownloadBanner.
     */
    var showAppDownloadBanner by mutableStateOf(false)
        internal set

    /**
     * The order matters. The listener is bound before any connect so no event is missed. Retrofit
     * is built before loadLocalSession and syncRadioState, since the sync needs apiService.
     * Throwable is caught so that even class-loading errors leave a usable, if empty, ViewModel.
     */
    init {
        try {
            // Força a URL padrão do servidor
            prefs.edit().putString("server_url", "https://stream.example").apply()
            serverUrl = "https://stream.example"

            // Vincula o Listener da ViewModel com o Serviço em Segundo Plano se já estiver rodando
            val service = RadioPlaybackService.getInstance()
            if (service != null) {
                // When the service exists, events come relayed from it and tuning state is taken
                // over from it, so audio that kept playing in the background shows as tuned in.
                service.uiListener = this
                // Restaura o estado de sintonização de onde parou
                isTunedIn = service.isTunedIn
                Log.d("RadioViewModel", "ViewModel vinculada ao RadioPlaybackService existente. Restaurado isTunedIn: $isTunedIn")
            } else {
                // Without a service this ViewModel listens on the socket directly; onCleared
                // removes it only if it is still the registered listener.
                socketHandler.listener = this
                Log.d("RadioViewModel", "RadioPlaybackService não encontrado. Usando fallback direto no SocketHandler.")
            }
            
            isMuted = playerManager.getMuted()
            buildRetrofitClient()
            loadLocalSession()
            syncRadioState()
            checkForUpdates()
        } catch (e: Throwable) {
            // Captura também erros de carregamento de classes (NoClassDefFoundError, etc)
            Log.e("RadioViewModel", "Erro grave ao inicializar ViewModel: ${e.message}")
        }
    }

    fun dismissAppDownloadBanner() {
        showAppDownloadBanner = false
    }

    // ==== Helpers & Listeners Implementation ====

    override fun onConnect() {
        // Every (re)connect asks the server for a fresh sync; the conversation list is requested
        // only for a logged-in user.
        isConnected = true
        Log.d("RadioViewModel", "Socket conectado com sucesso!")
        // Solicita sincronização do estado
        socketHandler.emitRequestSync()
        // Recarrega DMs ativos
        if (currentUser != null) {
            socketHandler.emitGetActiveConversations()
        }
    }

    override fun onDisconnect() {
        isConnected = false
        Log.d("RadioViewModel", "Socket desconectado.")
    }

    override fun onQueueUpdated(queueList: List<TrackItem>) {
        this.queueList = queueList
    }

    override fun onChatHistory(messages: List<ChatMessage>) {
        publicChatMessages = messages
    }

    /**
     * One message is added per call and one dropped when over 100, so the list stays at most 100
     * once it is at or below that; the oldest message goes first.
     */
    override fun onChatMessage(message: ChatMessage) {
        publicChatMessages = publicChatMessages + message
        // Limita histórico na memória (100 últimas msg)
        if (publicChatMessages.size > 100) {
            publicChatMessages = publicChatMessages.drop(1)
        }
    }

    /**
     * Clears the track state and pauses audio, but keeps isTunedIn true so the next onPlaying
     * resumes sound without a new tune-in.
     */
    override fun onIdle() {
        idleJob?.cancel() 
        radioState = null
        isPlaying = false
        currentProgressMs = 0L
        totalDurationMs = 0L
        // Pausa o player local para ficar em silêncio, mas o sintoniza fica true
        playerManager.pause()
        stopProgressTimer()
        Log.d("RadioViewModel", "Idle recebido: Players pausados, sintonização mantida.")
    }

    /**
     * Normalises the server state and pushes it to the player only when tuned in; otherwise the
     * player is paused.
     */
    override fun onPlaying(state: RadioState) {
        idleJob?.cancel()
        idleJob = null
        
        // Phase idle always means not playing. Otherwise the state counts as playing if its flag
        // is set or the phase is tts or music. For example, phase tts with playing false counts as
        // playing.
        val playingNow = if (state.phase == "idle") false else (state.playing || state.phase == "tts" || state.phase == "music")
        val finalState = state.copy(playing = playingNow)
        
        radioState = finalState
        isPlaying = playingNow
        
        if (isTunedIn) {
            playerManager.syncWithState(finalState)
        } else {
            playerManager.pause()
        }

        if (playingNow && state.phase != "idle") {
            currentProgressMs = state.elapsedMs ?: 0L
            // Prefers the server's millisecond total and otherwise uses item seconds × 1000; for
            // example a null total and 180 s give 180000.
            totalDurationMs = state.totalDurationMs ?: (state.item?.duration ?: 0) * 1000L
            if (isTunedIn) {
                startProgressTimer()
            }
        } else {
            stopProgressTimer()
        }
    }

    override fun onListenersCount(count: Int) {
        listenersCount = count
    }

    override fun onPublicStats(stats: RadioStats) {
        radioStats = stats
    }

    /**
     * Each emoji schedules exactly one removal of the head of the list 3.5 s later, so removals
     * follow arrival order. Emojis arriving at 0 s and 1 s leave at 3.5 s and 4.5 s.
     */
    override fun onEmojiReaction(emoji: String) {
        floatingEmojis = floatingEmojis + emoji
        viewModelScope.launch {
            delay(3500)
            if (floatingEmojis.isNotEmpty()) {
                floatingEmojis = floatingEmojis.drop(1)
            }
        }
    }

    /**
     * Cancels any running countdown before starting the new one.
     */
    override fun onDuelStarted(duel: DuelState) {
        duelJob?.cancel()
        val durationMs = duel.durationMs
        // A non-positive timer is derived from durationMs by integer division; for example 45500
        // ms gives 45 s. With no durationMs the timer stays as sent, and a value of 0 or less runs
        // no countdown.
        val initialTimer = if (duel.timer <= 0 && durationMs != null) (durationMs / 1000L).toInt() else duel.timer
        duelState = duel.copy(active = true, timer = initialTimer)
        // Contagem regressiva do duelo, um segundo por vez
        duelJob = viewModelScope.launch {
            var remaining = initialTimer
            while (remaining > 0) {
                delay(1000)
                remaining--
                duelState = duelState.copy(timer = remaining)
            }
        }
    }

    override fun onDuelVotes(votes: DuelState) {
        // Copies only the two vote counts, keeping the timer and the rest of the running duel.
        duelState = duelState.copy(votes1 = votes.votes1, votes2 = votes.votes2)
    }

    override fun onDuelEnded() {
        duelJob?.cancel()
        duelJob = null
        // Resets to a default DuelState, discarding the votes as well.
        duelState = DuelState(active = false)
    }

    override fun onActiveConversations(conversations: List<DMConversation>) {
        activeConversations = conversations
    }

    override fun onDMHistory(messages: List<DirectMessage>) {
        activeDmMessages = messages
    }

    /**
     * Ignored when logged out. The partner is whichever side is not the current user, and the
     * message is appended only if that partner's conversation is open. The active list is
     * refreshed for every message.
     */
    override fun onDMMessage(message: DirectMessage) {
        val user = currentUser ?: return
        // For example, with user id 7, a message from 7 to 12 and one from 12 to 7 both give
        // partner 12.
        val partnerId = if (message.senderId == user.id) message.receiverId else message.senderId
        
        // Anexa à janela ativa se for o mesmo destinatário
        if (activeDmUser?.resolvedUserId() == partnerId) {
            activeDmMessages = activeDmMessages + message
        }
        // Pede para recarregar as conversas ativas para atualizar nomes/datas
        socketHandler.emitGetActiveConversations()
    }

    override fun onDMError(error: String) {
        showToast(false, error)
    }

    override fun onSocialError(error: String) {
        showToast(false, error)
    }

    /**
     * Newest first; each pushed notification adds one to the unread count and also shows a success
     * toast.
     */
    override fun onNotificationReceived(notif: NotificationItem) {
        notificationsList = listOf(notif) + notificationsList
        unreadNotificationsCount++
        showToast(true, notif.message)
    }

    override fun onUserProfile(user: User) {
        // Nenhuma ação na ViewModel
    }

    /**
     * Only applied when logged in. The display fields fall back to defaults when the payload
     * leaves them null, while the stored user copy keeps the raw, possibly null, payload values.
     * The copy is persisted so the next start restores it.
     */
    override fun onUserDataUpdated(payload: UserDataPayload) {
        currentUser?.let { user ->
            userLevel = payload.level ?: 1
            userLevelTitle = payload.levelTitle ?: "Ouvinte Novato"
            userBadge = payload.badge ?: "🎧"
            userRequestCount = payload.requestCount ?: 0
            userIsNumberOne = payload.isNumberOne ?: false
            // Taken as is, with no default.
            unreadDmsCount = payload.unreadDmsCount

            // Sincroniza a lista musical e gênero
            val syncedTastes = payload.musicalTastes
            val syncedGender = payload.gender ?: user.gender

            currentUser = user.copy(
                gender = syncedGender,
                musicalTastes = syncedTastes,
                level = payload.level,
                levelTitle = payload.levelTitle,
                badge = payload.badge,
                requestCount = payload.requestCount,
                isNumberOne = payload.isNumberOne
            )
            prefs.edit().putString("user_data", gson.toJson(currentUser)).apply()

            // Mapea a lista de amigos (JSON 'friends' do backend)
            friendsList = payload.friends.map { js ->
                val iAmRequester = (js.requesterId == user.id)
                // The friend is the side that is not the current user. When the other side sent
                // the request, the entry is marked incoming, for this user to accept while pending.
                val friendId = if (iAmRequester) js.friendId else js.requesterId
                // For example, with user id 7, entry requester 7 and friend 12 gives friend 12,
                // not incoming. Entry requester 12 and friend 7 gives friend 12 with isIncoming
                // true.
                Friend(
                    id = friendId,
                    username = js.friendUsername,
                    status = js.friendStatus ?: "offline",
                    friendshipStatus = js.status,
                    avatar = js.friendAvatar ?: "🎧",
                    bio = js.friendBio ?: "",
                    isIncoming = !iAmRequester
                )
            }

            // Mapea a lista de usuários bloqueados
            blockedList = payload.blocked.map { js ->
                Friend(
                    id = js.blockedId,
                    username = js.blockedUsername,
                    friendshipStatus = "blocked"
                )
            }

            // Mapeia notificações
            notificationsList = payload.notifications.map { js ->
                NotificationItem(
                    js.id,
                    user.id,
                    0,
                    js.senderUsername ?: "Sistema",
                    js.type,
                    js.message,
                    js.songTitle,
                    js.isRead == 1,
                    js.createdAt
                )
            }
            // Counts only entries whose read flag is exactly 0; while mapping above, only exactly
            // 1 counts as read.
            unreadNotificationsCount = payload.notifications.count { it.isRead == 0 }

            // Mapeia histórico de músicas
            songRequestHistory = payload.history

            // Carrega sugestões de ouvintes parecidos automaticamente ao entrar
            getSuggestions()
        }
    }

    override fun onChatWarn(data: String) {
        showToast(false, data)
    }

    /**
     * Besides the toast, a logged-in user also gets a refreshed conversation list.
     */
    override fun onToastNotification(success: Boolean, message: String) {
        showToast(success, message)
        // Força atualizar a lista de conversas
        if (currentUser != null) {
            socketHandler.emitGetActiveConversations()
        }
    }

    /**
     * Server-side shutdown. The toast appears only for someone who was listening; then the
     * playback, timer and suggestion state is reset. Unlike turnOff, nothing is sent back to the
     * server.
     */
    override fun onRadioOff() {
        if (isTunedIn) {
            showToast(true, "Rádio desligada pelo administrador.")
        }
        radioState = null
        isPlaying = false
        isTunedIn = false
        currentProgressMs = 0L
        totalDurationMs = 0L
        playerManager.pause()
        stopProgressTimer()
        stopSuggestionsRefreshTimer()
        suggestionsList = emptyList()
        suggestionRequestedSuccess = false
        requestedSuggestedSongTitle = null
    }

    override fun onUserStatusChange(payload: JSONObject) {
        // A missing id yields -1 and the event is ignored; a missing status becomes empty text.
        val friendId = payload.optInt("id", -1)
        val friendStatus = payload.optString("status", "")
        if (friendId == -1) return

        // Mapeia a lista local de amigos e altera o status
        friendsList = friendsList.map { f ->
            if (f.id == friendId) {
                // Only status, the online state, changes. friendshipStatus stays as it was.
                f.copy(status = friendStatus)
            } else f
        }
    }

    /**
     * A null bio or avatar keeps the current value; the tastes list is always replaced. The result
     * is persisted and announced with toastMessage, leaving isToastSuccess as it was.
     */
    override fun onUserProfileUpdated(bio: String?, avatar: String?, musicalTastes: List<String>) {
        currentUser?.let { user ->
            currentUser = user.copy(
                avatar = avatar ?: user.avatar,
                bio = bio ?: user.bio,
                musicalTastes = musicalTastes
            )
            prefs.edit().putString("user_data", gson.toJson(currentUser)).apply()
            toastMessage = "Perfil atualizado com sucesso!"
            Log.d("RadioViewModel", "Perfil do usuário atualizado localmente via user_data_updated event")
        }
    }

    /**
     * Each call starts its own hide timer; the banner hides when any pending timer expires.
     */
    override fun onShowAppDownload(durationMs: Long) {
        showAppDownloadBanner = true
        // Esconde o banner após a duração informada
        viewModelScope.launch {
            delay(durationMs)
            showAppDownloadBanner = false
        }
    }

    override fun onVoiceoverTrigger(url: String, durationMs: Long) {
        // Apenas registra o disparo do voiceover
        Log.d("RadioViewModel", "Voiceover do DJ disparado: $url (${durationMs}ms)")
    }

    /**
     * Drops the conversation from the list, and also closes it if it is the one currently open.
     */
    override fun onConversationDeleted(targetUserId: Int) {
        activeConversations = activeConversations.filter { it.resolvedUserId() != targetUserId }
        if (activeDmUser?.resolvedUserId() == targetUserId) {
            activeDmUser = null
            activeDmMessages = emptyList()
        }
    }

    override fun onSuggestionsReceived(suggestions: List<SuggestedSong>) {
        suggestionsList = suggestions
    }

    /**
     * The flag is written before the message so the UI reads a matching pair when the message
     * appears.
     */
    private fun showToast(success: Boolean, msg: String) {
        isToastSuccess = success
        toastMessage = msg
    }

    // Progress bar timer helper
    private fun startProgressTimer() {
        progressJob?.cancel()
        progressJob = viewModelScope.launch {
            if (!isPlaying) return@launch
            delay(500)
            while (true) {
                val (actualPos, actualDuration) = playerManager.getPlaybackProgress()
                if (actualPos > 0) {
                    // Usa a posição real do player quando disponível
                    currentProgressMs = actualPos
                    if (actualDuration > 0) {
                        totalDurationMs = actualDuration
                    }
                } else {
                    // Estima o progresso localmente, sem passar da duração total
                    currentProgressMs += 500L
                    if (currentProgressMs > totalDurationMs) {
                        currentProgressMs = totalDurationMs
                    }
                }
                // Checked after updating, so the position is refreshed once more before the loop
                // stops.
                if (!isPlaying) break
                delay(500)
            }
        }
    }


    private fun stopProgressTimer() {
        progressJob?.cancel()
        progressJob = null
    }

    /**
     * Detaches only if this instance is still the registered listener, so a newer ViewModel that
     * has already registered keeps its link. The playback service and the socket are not stopped.
     */
    override fun onCleared() {
        super.onCleared()
        // Remove o listener da UI e para Timers de UI. 
        // Como a música e o socket vivem no Service, eles ficam rodando em background!
        RadioPlaybackService.getInstance()?.let { service ->
            if (service.uiListener == this) {
                service.uiListener = null
            }
        }
        if (socketHandler.listener == this) {
            socketHandler.listener = null
        }
        stopProgressTimer()
        stopSuggestionsRefreshTimer()
        idleJob?.cancel()
        duelJob?.cancel()
    }
}
