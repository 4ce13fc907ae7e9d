package com.welvilia.beam.scannerservice

import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BeamScannerServiceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BeamScannerService")

    Events("onStopRequested")

    OnCreate {
      // Static hook, so only the most recently created module receives stop events. OnDestroy
      // clears it so no events reach a torn-down module.
      BeamScannerService.onStopRequested = {
        sendEvent("onStopRequested", emptyMap())
      }
    }

    OnDestroy {
      BeamScannerService.onStopRequested = null
    }

    // Starts the foreground discovery service. Returns false when there is no React
    // context or the service could not be started.
    Function("start") {
      val context = appContext.reactContext ?: return@Function false
      val intent = Intent(context, BeamScannerService::class.java)
      return@Function try {
        // Either call can throw, for example when background starts are not allowed. The catch
        // reports that as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          context.startForegroundService(intent)
        } else {
          context.startService(intent)
        }
        true
      } catch (_: Exception) {
        false
      }
    }

    // Stops the foreground discovery service.
    Function("stop") {
      val context = appContext.reactContext ?: return@Function
      context.stopService(Intent(context, BeamScannerService::class.java))
    }

    // Returns true while the foreground service is running.
    Function("isRunning") {
      BeamScannerService.isRunning()
    }

    // Returns true on Android (always supported).
    Function("isSupported") { true }
  }
}
