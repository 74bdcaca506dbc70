package org.zenvono.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's top-level screens. */
enum class Tab(val label: String, val icon: ImageVector) {
    Servers("Servers", Icons.Filled.Dns),
    Transfers("Transfers", Icons.Filled.SwapVert),
    Log("Log", Icons.AutoMirrored.Filled.List),
    About("About", Icons.Filled.Info),
}
