package com.welvilia.beam.scannerservice

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service that shows a persistent notification while discovery is active.
 *
 * Lifecycle is controlled by:
 *   - [startService] from the [BeamScannerServiceModule] bridge
 *   - [stopService] from the [BeamScannerServiceModule] bridge
 *
 * The service can also self-stop via [BeamScannerService.ACTION_STOP] from the notification.
 */
class BeamScannerService : Service() {

  companion object {
    private const val CHANNEL_ID = "beam_discovery"
    private const val NOTIFICATION_ID = 4711

    /** Action sent to this service by the notification Stop button. */
    const val ACTION_STOP = "com.welvilia.beam.scannerservice.STOP"

    /**
     * Written by service callbacks and read through isRunning() by callers that may be on other
     * threads.
     */
    @Volatile private var isRunning = false

    /**
     * Registered callback invoked when the user taps Stop on the notification or the task is
     * removed. Set by [BeamScannerServiceModule] when the module is created so the service can
     * notify JS without needing a direct reference to the module instance.
     */
    @Volatile var onStopRequested: (() -> Unit)? = null

    fun isRunning(): Boolean = isRunning
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The Stop button arrives through onStartCommand. This branch never calls startForeground, so
    // a stop intent never promotes the service.
    if (intent?.action == ACTION_STOP) {
      onStopRequested?.invoke()
      stopForegroundCompat()
      stopSelf()
      // Not sticky: if the process is killed, the system does not recreate the service, so start
      // must be called again.
      return START_NOT_STICKY
    }
    createChannel()
    // After startForegroundService, the system requires startForeground within a short time, and
    // on API 26+ the channel must exist before it.
    startForeground(NOTIFICATION_ID, buildNotification())
    // Set only after startForeground returns and cleared in onDestroy, so isRunning() stays false
    // if startForeground throws.
    isRunning = true
    return START_NOT_STICKY
  }

  override fun onTaskRemoved(rootIntent: Intent?) {
    // App was swiped from recents — treat as if the user hit Stop.
    onStopRequested?.invoke()
    stopForegroundCompat()
    stopSelf()
    super.onTaskRemoved(rootIntent)
  }

  override fun onDestroy() {
    isRunning = false
    super.onDestroy()
  }

  private fun stopForegroundCompat() {
    stopForeground(STOP_FOREGROUND_REMOVE)
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val channel = NotificationChannel(
      CHANNEL_ID,
      "Discovery",
      NotificationManager.IMPORTANCE_LOW
    ).apply {
      description = "Shown while Beam is discovering people nearby."
      setShowBadge(false)
    }
    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
  }

  private fun buildNotification(): Notification {
    val context: Context = this

    // Stop action — sends a PendingIntent back to this service with ACTION_STOP.
    val stopIntent = Intent(context, BeamScannerService::class.java).apply {
      action = ACTION_STOP
    }
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12+. FLAG_UPDATE_CURRENT updates a
    // matching existing PendingIntent.
    val stopPendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    val stopPending = PendingIntent.getService(context, 0, stopIntent, stopPendingFlags)

    // Tap the notification body to bring the app to the foreground.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val launchPending = launchIntent?.let {
      PendingIntent.getActivity(
        context, 1, it,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
    }

    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setContentTitle("Beam")
      .setContentText("Discovering people nearby")
      .setStyle(
        NotificationCompat.BigTextStyle()
          .bigText("Discovering people nearby\nTap Stop to end this session.")
      )
      .setSmallIcon(android.R.drawable.stat_notify_sync)
      .setOngoing(true)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .addAction(0, "Stop", stopPending)

    // launchIntent is null when the package has no launcher activity, and tapping the body then
    // does nothing.
    launchPending?.let { builder.setContentIntent(it) }

    return builder.build()
  }
}
