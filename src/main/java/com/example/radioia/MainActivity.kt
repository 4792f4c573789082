package com.example.radioia

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.example.radioia.data.RadioPlaybackService
import com.example.radioia.ui.screens.HelpTab
import com.example.radioia.ui.screens.ScreenTab
import com.example.radioia.ui.screens.SocialTab
import com.example.radioia.ui.theme.RadioiaTheme
import com.example.radioia.ui.theme.darkBackground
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

    // Each toast is shown once, then cleared.
    val toast = viewModel.toastMessage
    LaunchedEffect(toast) {
        if (toast != null) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
            viewModel.clearToast()
        }
    }

    Scaffold(
        containerColor = darkBackground,
        bottomBar = {
            NavigationBar {
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        icon = { Icon(tab.icon, contentDescription = tab.title) },
                        label = { Text(tab.title) }
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().background(darkBackground).padding(padding)) {
            when (selectedTab) {
                ScreenTab.Radio -> Unit
                ScreenTab.Profile -> Unit
                ScreenTab.Social -> SocialTab(viewModel)
                ScreenTab.Notifications -> Unit
                ScreenTab.Help -> HelpTab()
            }
        }
    }
}
