package com.example.radioia

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.radioia.data.RadioPlaybackService
import com.example.radioia.ui.screens.HelpTab
import com.example.radioia.ui.screens.NotificationsTab
import com.example.radioia.ui.screens.ProfileTab
import com.example.radioia.ui.screens.RadioTab
import com.example.radioia.ui.screens.ScreenTab
import com.example.radioia.ui.screens.SocialTab
import com.example.radioia.ui.theme.RadioiaTheme
import com.example.radioia.ui.theme.darkBackground
import com.example.radioia.ui.theme.neonPink
import com.example.radioia.ui.theme.neonPurple
import com.example.radioia.viewmodel.RadioViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: RadioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service keeps the radio playing in the background and shows its notification.
        ContextCompat.startForegroundService(this, Intent(this, RadioPlaybackService::class.java))
        setContent {
            RadioiaTheme {
                RadioApp(viewModel)
            }
        }
    }
}

private val tabs = listOf(ScreenTab.Radio, ScreenTab.Profile, ScreenTab.Social, ScreenTab.Notifications, ScreenTab.Help)

@Composable
fun RadioApp(viewModel: RadioViewModel) {
    var selectedTab by remember { mutableStateOf<ScreenTab>(ScreenTab.Radio) }
    val context = LocalContext.current

    // Each toast is shown once, then cleared, unless a newer one has replaced it meanwhile.
    val toast = viewModel.toastMessage
    LaunchedEffect(toast) {
        if (toast != null) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
            if (viewModel.toastMessage == toast) viewModel.clearToast()
        }
    }

    Scaffold(
        containerColor = darkBackground,
        bottomBar = {
            NavigationBar {
                tabs.forEach { tab ->
                    // Unread notifications and direct messages show as badges on their tabs.
                    val unread = when (tab) {
                        ScreenTab.Notifications -> viewModel.unreadNotificationsCount
                        ScreenTab.Social -> viewModel.unreadDmsCount
                        else -> 0
                    }
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        icon = {
                            BadgedBox(badge = { if (unread > 0) Badge { Text("$unread") } }) {
                                Icon(tab.icon, contentDescription = tab.title)
                            }
                        },
                        label = { Text(tab.title) }
                    )
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().background(darkBackground).padding(padding)) {
            if (viewModel.showAppDownloadBanner) AppDownloadBanner(viewModel)
            Box(modifier = Modifier.weight(1f)) {
                when (selectedTab) {
                    ScreenTab.Radio -> RadioTab(viewModel)
                    ScreenTab.Profile -> ProfileTab(viewModel)
                    ScreenTab.Social -> SocialTab(viewModel)
                    ScreenTab.Notifications -> NotificationsTab(viewModel)
                    ScreenTab.Help -> HelpTab()
                }
            }
        }
    }
    if (viewModel.isUpdateAvailable) UpdateDialog(viewModel)
}

@Composable
private fun AppDownloadBanner(viewModel: RadioViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().background(neonPurple).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("📲 Baixe o app da Rádio IA!", color = Color.White, modifier = Modifier.weight(1f))
        TextButton(onClick = { viewModel.dismissAppDownloadBanner() }) {
            Text("Fechar", color = Color.White)
        }
    }
}

/** Offers the server's newer version; a required update can't be put off. */
@Composable
private fun UpdateDialog(viewModel: RadioViewModel) {
    val context = LocalContext.current
    val required = viewModel.isUpdateRequired
    AlertDialog(
        onDismissRequest = { if (!required) viewModel.isUpdateAvailable = false },
        title = { Text(if (required) "Atualização obrigatória" else "Nova versão disponível") },
        text = {
            Column {
                Text("A versão ${viewModel.latestServerVersion} da Rádio IA está disponível.")
                if (viewModel.isDownloadingUpdate) {
                    LinearProgressIndicator(progress = { viewModel.updateDownloadProgress }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    Text("Baixando... ${(viewModel.updateDownloadProgress * 100).toInt()}%")
                }
                viewModel.updateDownloadError?.let { Text("Erro: $it", color = neonPink) }
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.downloadAndInstallApk(context) }) { Text("Atualizar") }
        },
        dismissButton = if (required) null else {
            { TextButton(onClick = { viewModel.isUpdateAvailable = false }) { Text("Depois") } }
        }
    )
}
