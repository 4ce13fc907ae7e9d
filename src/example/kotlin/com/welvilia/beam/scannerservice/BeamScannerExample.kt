/*
 * Drives the module the way an Expo host and Android would, under Robolectric, and prints each
 * result and event. It reads the module class from expo-module.config.json, builds it reflectively
 * and wraps it in a ModuleHolder whose event listener prints. Then it calls start, lets Android
 * start the queued service, presses the first notification action, and repeats start followed by a
 * module-side stop.
 */
package com.welvilia.beam.scannerservice

import android.app.Notification
import android.app.Service
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.modules.Module
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Example, not a test: does the host's part for the module under Robolectric (the Expo modules
 * runtime through the stand-in in stubs/, and Android) and prints what JavaScript and the user see.
 * Run with `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class BeamScannerExample {
  private val app = RuntimeEnvironment.getApplication()

  /** Android starts the service that the manifest declares for [intent]. */
  @Suppress("UNCHECKED_CAST")
  private fun androidStarts(intent: Intent): ServiceController<Service> {
    // The lookup returns null when the manifest declares no matching service, and `!!` then
    // throws.
    val declared = Class.forName(app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
    // The start ID 1 matches the first delivery Android makes after startForegroundService.
    return Robolectric.buildService(declared as Class<Service>, intent).create().startCommand(0, 1)
  }

  @Test
  fun run() {
    val config = JSONObject(File("expo-module.config.json").readText())
    // Only the first listed module is used.
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    // This needs a public no-argument constructor.
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    val host = ModuleHolder(module, AppContext(app) { name, body -> println("JavaScript got $name $body") })
    println("created ${host.name} ($className)")
    fun call(function: String) = host.call(function).also { println("$function() -> $it") }

    call("isSupported")
    call("start")
    // The call consumes the intent that start queued; it is null when start queued none.
    var service = shadowOf(app).nextStartedService?.let(::androidStarts)
    call("isRunning")

    val notification = shadowOf(service!!.get()).lastForegroundNotification
    val extras = notification.extras
    println(
      "notification: ${extras.getCharSequence(Notification.EXTRA_TITLE)} | " +
        "${extras.getCharSequence(Notification.EXTRA_TEXT)} | actions ${notification.actions.map { it.title }}"
    )

    println("pressing ${notification.actions[0].title}")
    // The action's saved intent is redelivered to the same instance with start ID 2.
    service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
    // The shadow only records stopSelf, so the example destroys the service as Android would.
    if (shadowOf(service.get()).isStoppedBySelf) service.destroy()
    call("isRunning")

    call("start")
    service = shadowOf(app).nextStartedService?.let(::androidStarts)
    host.call("stop")
    val stopped = shadowOf(app).nextStoppedService
    // The service is destroyed only when stopService named this service's class.
    if (stopped?.component?.className == service?.get()?.javaClass?.name) service?.destroy()
    call("isRunning")
    host.destroy()
  }
}
