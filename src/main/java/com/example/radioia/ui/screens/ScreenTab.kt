/*
 * Defines the fixed set of app tabs, each tying a route string to the title and Material icon
 * shown for it, so a tab's route and its label travel together as one value.
 */
package com.example.radioia.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Being sealed with only object subclasses, a `when` over ScreenTab covers exactly these five
 * singletons without an else branch.
 */
sealed class ScreenTab(val route: String, val title: String, val icon: ImageVector) {
    object Radio : ScreenTab("radio", "Rádio", Icons.Default.PlayArrow)
    object Profile : ScreenTab("profile", "Perfil", Icons.Default.AccountCircle)
    object Social : ScreenTab("social", "Social", Icons.Default.Star)
    object Notifications : ScreenTab("notifications", "Notifs", Icons.Default.Notifications)
    object Help : ScreenTab("help", "Ajuda", Icons.Default.Info)
}
