package com.example.radioia.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.radioia.data.LoginRequest
import com.example.radioia.data.RecoverPasswordRequest
import com.example.radioia.data.RegisterRequest
import com.example.radioia.data.User
import com.example.radioia.ui.components.CardTitle
import com.example.radioia.ui.components.GlassCard
import com.example.radioia.ui.components.GlassTextField
import com.example.radioia.ui.components.NeonButton
import com.example.radioia.ui.theme.neonBlue
import com.example.radioia.ui.theme.neonPink
import com.example.radioia.ui.theme.neonPurple
import com.example.radioia.ui.theme.textMain
import com.example.radioia.ui.theme.textMuted
import com.example.radioia.viewmodel.RadioViewModel

@Composable
fun ProfileTab(viewModel: RadioViewModel) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ServerCard(viewModel)
        val user = viewModel.currentUser
        if (user == null) {
            LoginCard(viewModel)
            RegisterCard(viewModel)
            QuestionRecoveryCard(viewModel)
            CodeRecoveryCard(viewModel)
        } else {
            UserCard(viewModel, user)
            EditProfileCard(viewModel, user)
            HistoryCard(viewModel)
        }
    }
}

/** The message that a call's onResult gave, if any. */
@Composable
private fun ResultText(message: String?) {
    if (message != null) Text(message, color = neonBlue, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun ServerCard(viewModel: RadioViewModel) {
    var url by remember { mutableStateOf(viewModel.serverUrl) }
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            CardTitle("🌐 Servidor da Rádio")
            GlassTextField(url, { url = it }, "URL do servidor", Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(8.dp))
            Row {
                NeonButton("Conectar", onClick = { viewModel.updateServerUrl(url.trim()) })
                Text(
                    if (viewModel.isConnected) "  🟢 Conectado" else "  🔴 Desconectado",
                    color = textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
        }
    }
}

@Composable
private fun LoginCard(viewModel: RadioViewModel) {
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    GlassCard(modifier = Modifier.fillMaxWidth(), borderGlow = true) {
        Column(modifier = Modifier.fillMaxWidth()) {
            CardTitle("🔑 Entrar")
            GlassTextField(username, { username = it }, "Usuário ou e-mail", Modifier.fillMaxWidth())
            GlassTextField(password, { password = it }, "Senha", Modifier.fillMaxWidth(), password = true)
            Spacer(modifier = Modifier.height(8.dp))
            NeonButton("Entrar", onClick = { viewModel.login(LoginRequest(username.trim(), password)) { _, msg -> result = msg } })
            ResultText(result)
        }
    }
}

@Composable
private fun RegisterCard(viewModel: RadioViewModel) {
    var email by remember { mutableStateOf("") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var tastes by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf("outro") }
    var question by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            CardTitle("📝 Criar Conta", neonPurple)
            GlassTextField(email, { email = it }, "E-mail", Modifier.fillMaxWidth())
            GlassTextField(username, { username = it }, "Usuário", Modifier.fillMaxWidth())
            GlassTextField(password, { password = it }, "Senha", Modifier.fillMaxWidth(), password = true)
            GlassTextField(tastes, { tastes = it }, "Gostos musicais (separados por vírgula)", Modifier.fillMaxWidth())
            GlassTextField(gender, { gender = it }, "Gênero", Modifier.fillMaxWidth())
            GlassTextField(question, { question = it }, "Pergunta de segurança", Modifier.fillMaxWidth())
            GlassTextField(answer, { answer = it }, "Resposta de segurança", Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(8.dp))
            NeonButton("Cadastrar", onClick = {
                val request = RegisterRequest(email.trim(), username.trim(), password, splitTastes(tastes), gender.trim(), question.trim(), answer.trim())
                viewModel.register(request) { _, msg -> result = msg }
            })
            ResultText(result)
        }
    }
}

private fun splitTastes(text: String): List<String> = text.split(",").map { it.trim() }.filter { it.isNotEmpty() }

@Composable
private fun QuestionRecoveryCard(viewModel: RadioViewModel) {
    var email by remember { mutableStateOf("") }
    var question by remember { mutableStateOf<String?>(null) }
    var answer by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            CardTitle("❓ Recuperar senha pela pergunta secreta")
            GlassTextField(email, { email = it }, "E-mail ou usuário", Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(8.dp))
            NeonButton("Buscar pergunta", onClick = {
                viewModel.getSecurityQuestion(email.trim()) { q, err -> question = q; result = err }
            }, color = neonBlue)
            question?.let { q ->
                Text(q, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                GlassTextField(answer, { answer = it }, "Resposta", Modifier.fillMaxWidth())
                GlassTextField(newPassword, { newPassword = it }, "Nova senha", Modifier.fillMaxWidth(), password = true)
                Spacer(modifier = Modifier.height(8.dp))
                NeonButton("Redefinir senha", onClick = {
                    viewModel.recoverPassword(RecoverPasswordRequest(email.trim(), answer.trim(), newPassword)) { _, msg -> result = msg }
                })
            }
            ResultText(result)
        }
    }
}

@Composable
private fun CodeRecoveryCard(viewModel: RadioViewModel) {
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            CardTitle("✉️ Recuperar senha por código")
            GlassTextField(email, { email = it }, "E-mail ou usuário", Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(8.dp))
            NeonButton("Enviar código", onClick = {
                viewModel.requestPasswordResetCode(email) { _, msg -> result = msg }
            }, color = neonBlue)
            GlassTextField(code, { code = it }, "Código", Modifier.fillMaxWidth())
            GlassTextField(newPassword, { newPassword = it }, "Nova senha", Modifier.fillMaxWidth(), password = true)
            Spacer(modifier = Modifier.height(8.dp))
            NeonButton("Redefinir com código", onClick = {
                viewModel.resetPasswordWithCode(email, code, newPassword) { _, msg -> result = msg }
            })
            ResultText(result)
        }
    }
}

@Composable
private fun UserCard(viewModel: RadioViewModel, user: User) {
    GlassCard(modifier = Modifier.fillMaxWidth(), borderGlow = true) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text("${user.avatar ?: "🎧"}  ${user.username}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(
                "${viewModel.userBadge} Nível ${viewModel.userLevel} · ${viewModel.userLevelTitle}",
                color = neonPurple,
                fontSize = 13.sp
            )
            Text("Pedidos: ${viewModel.userRequestCount}", color = textMain, fontSize = 12.sp)
            if (viewModel.userIsNumberOne) Text("🏆 Nº 1 da rádio!", color = neonPink, fontSize = 12.sp)
            if (!user.bio.isNullOrEmpty()) Text(user.bio, color = textMuted, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(8.dp))
            NeonButton("Sair", onClick = { viewModel.logout() }, color = neonPink)
        }
    }
}

@Composable
private fun EditProfileCard(viewModel: RadioViewModel, user: User) {
    var bio by remember(user.bio) { mutableStateOf(user.bio ?: "") }
    var avatar by remember(user.avatar) { mutableStateOf(user.avatar ?: "🎧") }
    var tastes by remember(user.musicalTastes) { mutableStateOf(user.musicalTastes.joinToString(", ")) }
    var gender by remember(user.gender) { mutableStateOf(user.gender ?: "outro") }
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            CardTitle("✏️ Editar Perfil")
            GlassTextField(bio, { bio = it }, "Bio", Modifier.fillMaxWidth())
            GlassTextField(avatar, { avatar = it }, "Avatar (emoji)", Modifier.fillMaxWidth())
            GlassTextField(tastes, { tastes = it }, "Gostos musicais (separados por vírgula)", Modifier.fillMaxWidth())
            GlassTextField(gender, { gender = it }, "Gênero", Modifier.fillMaxWidth())
            Spacer(modifier = Modifier.height(8.dp))
            NeonButton("Salvar perfil", onClick = { viewModel.updateProfile(bio, avatar, splitTastes(tastes), gender.trim()) })
        }
    }
}

@Composable
private fun HistoryCard(viewModel: RadioViewModel) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            CardTitle("🕘 Seus Pedidos")
            if (viewModel.songRequestHistory.isEmpty()) Text("Nenhum pedido ainda.", color = textMuted, fontSize = 12.sp)
            viewModel.songRequestHistory.forEach { h ->
                val dedication = h.dedicatedToUsername?.let { " → $it" } ?: ""
                Text("🎵 ${h.songTitle}$dedication", color = textMain, fontSize = 12.sp)
            }
        }
    }
}
