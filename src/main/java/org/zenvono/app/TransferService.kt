package org.zenvono.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Foreground service whose notification follows [Backend.summary] while transfers run. */
class TransferService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var started = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Transfers", NotificationManager.IMPORTANCE_LOW))
        // Every start through startForegroundService must be answered with startForeground.
        val text = Backend.summary(backend.transfers.value.values)?.getText() ?: "Preparing transfers…"
        ServiceCompat.startForeground(this, ID, notification(text), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        if (started) return START_NOT_STICKY
        started = true
        val summaries = backend.transfers.map { Backend.summary(it.values) }
        scope.launch {
            // A transfer just handed to the core shows up with the core's next change report.
            withTimeoutOrNull(START_GRACE_MS) { summaries.first { it != null } }
            summaries.collect { summary ->
                if (summary == null) {
                    ServiceCompat.stopForeground(this@TransferService, ServiceCompat.STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    started = false
                } else {
                    nm.notify(ID, notification(summary.getText()))
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()

    companion object {
        private const val CHANNEL = "transfers"
        private const val ID = 1
        private const val START_GRACE_MS = 3000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TransferService::class.java))
        }
    }
}
