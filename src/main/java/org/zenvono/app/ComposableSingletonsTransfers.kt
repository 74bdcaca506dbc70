/*
 * Supplies fixed text and icon content for the transfers screen as stored Compose lambdas that
 * callers pass into composable slots.
 */
package org.zenvono.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas of the transfers screen that capture nothing from
 * their surrounding scope, held once and reused across compositions.
 */
object ComposableSingletonsTransfers {
    internal val title: @Composable () -> Unit = {
        Text("Transfers")
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons such as TextButton,
     * while the plain icon lambdas suit slots without a receiver.
     */
    internal val clearFinishedLabel: @Composable RowScope.() -> Unit = {
        Text("Clear finished")
    }

    /**
     * The second argument is the content description that accessibility services read, since the
     * icon has no visible text.
     */
    internal val pauseIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Pause, "Pause")
    }

    internal val resumeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.PlayArrow, "Resume")
    }

    internal val cancelIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, "Cancel")
    }

    internal val openLabel: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    /**
     * The escape is a single ellipsis character, not three dots.
     */
    internal val saveToLabel: @Composable RowScope.() -> Unit = {
        Text("Save to\u2026")
    }
}
