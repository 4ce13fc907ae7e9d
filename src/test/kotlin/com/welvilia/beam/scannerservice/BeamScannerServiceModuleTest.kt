/*
 * Tests BeamScannerServiceModule and BeamScannerService together under Robolectric, with helpers
 * that play both the Expo host and Android. The module() helper builds a holder whose listener
 * appends each event name to a list. The started() helper calls start, then builds the service
 * from the intent queued on the application. Every holder and service the helpers create is
 * recorded so tearDown can destroy it. The tests check the notification's content, refused starts,
 * the stop paths, the tap target and which module receives events.
 */
package com.welvilia.beam.scannerservice

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BeamScannerServiceModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * This holds the names of events sent to holders built with the default listener, in order;
   * event bodies are dropped.
   */
  private val events = mutableListOf<String>()
  private val services = mutableListOf<ServiceController<BeamScannerService>>()
  private val modules = mutableListOf<ModuleHolder>()

  /**
   * A null context stands for an app that has no React context.
   */
  private fun module(context: Context? = app, heard: MutableList<String> = events) =
    ModuleHolder(BeamScannerServiceModule(), AppContext(context) { name, _ -> heard += name })
      .also { modules += it }

  /** Starts the service from [intent] as Android does after startForegroundService. */
  private fun serviceFrom(intent: Intent) =
    Robolectric.buildService(BeamScannerService::class.java, intent).create().startCommand(0, 1)
      .also { services += it }.get()

  private fun started(): BeamScannerService {
    val host = module()
    assertEquals(true, host.call("start"))
    // This pops the intent that the module passed to startForegroundService.
    val sent = shadowOf(app).nextStartedService
    assertNotNull("the service is declared", app.packageManager.resolveService(sent, 0))
    return serviceFrom(sent)
  }

  private fun BeamScannerService.notification() = shadowOf(this).lastForegroundNotification

  private fun BeamScannerService.pressStop(): BeamScannerService {
    // single() fails unless the notification has exactly one action; the saved intent is what
    // tapping it would deliver.
    val stop = shadowOf(notification().actions.single().actionIntent).savedIntent
    // This calls onStartCommand directly on the running instance, with start ID 2, as Android
    // would for a second delivery.
    onStartCommand(stop, 0, 2)
    return this
  }

  @After
  fun tearDown() {
    modules.forEach { it.destroy() }
    // Services are destroyed after modules, so a module's OnDestroy runs while its service still
    // exists.
    services.forEach { it.destroy() }
  }

  @Test
  fun startRunsTheServiceInTheForegroundWithItsNotification() {
    val service = started()

    val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("beam_discovery")
    assertEquals("Discovery", channel.name)
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.importance)
    assertFalse(channel.canShowBadge())
    val notification = service.notification()
    assertEquals("beam_discovery", notification.channelId)
    assertEquals("Beam", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
    assertEquals("Discovering people nearby", notification.extras.getCharSequence(Notification.EXTRA_TEXT))
    assertEquals(
      "Discovering people nearby\nTap Stop to end this session.",
      notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString()
    )
    // The notification must carry the ongoing flag.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(Notification.GROUP_ALERT_SUMMARY, notification.groupAlertBehavior)
    assertEquals("Stop", notification.actions.single().title)
    assertEquals(true, modules.single().call("isRunning"))
  }

  @Test
  fun startReturnsFalseWithoutAContextOrWhenAndroidRefuses() {
    // With no context, start returns false without queuing a service.
    assertEquals(false, module(context = null).call("start"))
    // This context throws the exception Android raises when a foreground service start is not
    // allowed from the background.
    val refusing = object : ContextWrapper(app) {
      override fun startForegroundService(service: Intent) =
        throw ForegroundServiceStartNotAllowedException("not allowed from the background")
    }
    assertEquals(false, module(context = refusing).call("start"))
    // Neither refused start left an intent queued on the application.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun stopStopsTheServiceAndDoesNothingWithoutAContext() {
    started()
    // A module with no context stops nothing.
    module(context = null).call("stop")
    assertNull(shadowOf(app).nextStoppedService)

    // The first holder is the one started() made.
    modules.first().call("stop")
    assertEquals(
      ComponentName(app, BeamScannerService::class.java),
      shadowOf(app).nextStoppedService.component
    )
    // Robolectric does not destroy a stopped service, so the test destroys it; only after that
    // does isRunning report false.
    services.single().destroy()
    assertEquals(false, modules.first().call("isRunning"))
  }

  @Test
  fun isSupported() {
    assertEquals(true, module().call("isSupported"))
  }

  private fun assertJavaScriptToldAndStopped(service: BeamScannerService) {
    assertEquals(listOf("onStopRequested"), events)
    // Handling stop has to both leave the foreground and call stopSelf.
    assertTrue(shadowOf(service).isForegroundStopped)
    assertTrue(shadowOf(service).isStoppedBySelf)
  }

  @Test
  fun stopOnTheNotificationTellsJavaScriptAndStopsTheServiceWithoutPromotingIt() {
    assertJavaScriptToldAndStopped(started().pressStop())

    // This is a fresh instance whose first delivered intent is the stop action.
    val fresh = serviceFrom(Intent(app, BeamScannerService::class.java).setAction(BeamScannerService.ACTION_STOP))
    // No foreground notification means the service never called startForeground.
    assertNull(fresh.notification())
    assertTrue(shadowOf(fresh).isStoppedBySelf)
  }

  @Test
  fun swipingTheAppFromRecentsActsAsStop() {
    val service = started()
    // Android passes the removed task's intent here; null is enough for the service to act.
    service.onTaskRemoved(null)
    assertJavaScriptToldAndStopped(service)
  }

  @Test
  fun tappingTheNotificationOpensTheLaunchActivityIfThereIsOne() {
    // With no launcher activity registered, the notification has no content intent.
    assertNull(started().notification().contentIntent)

    val launcher = ComponentName(app, "com.welvilia.beam.MainActivity")
    // This registers an activity with MAIN and LAUNCHER so the package manager can resolve a
    // launch intent.
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
    )
    // The second started() builds a new holder and service that see the registered launcher.
    val tapped = shadowOf(started().notification().contentIntent).savedIntent
    assertEquals(launcher, tapped.component)
  }

  @Test
  fun onlyTheNewestLiveModuleHearsStopEvents() {
    val older = mutableListOf<String>()
    // The older module is created first and gets its own event list.
    module(heard = older)
    val service = started()
    service.pressStop()
    // Only the holder created most recently, by started(), received the event.
    assertEquals(emptyList<String>(), older)
    assertEquals(listOf("onStopRequested"), events)

    // This destroys the module that was receiving events.
    modules.last().destroy()
    service.onTaskRemoved(null)
    // No event reached the destroyed module's list after it was torn down.
    assertEquals(listOf("onStopRequested"), events)
  }
}
