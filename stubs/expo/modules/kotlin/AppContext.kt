// Stand-in for the Expo modules runtime (expo-modules-core): the app context and the holder
// through which the host creates a module, calls its functions and tears it down.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module

/** [reactContext] is null while the app has no React context; [onEvent] is the JavaScript side. */
class AppContext(val reactContext: Context?, val onEvent: (String, Map<String, Any?>) -> Unit)

/** Creating the holder creates the module: it gets [appContext] and its OnCreate blocks run. */
class ModuleHolder(module: Module, appContext: AppContext) {
  private val definition = module.run {
    this.appContext = appContext
    definition()
  }

  val name get() = definition.name

  init {
    definition.onCreate.forEach { it() }
  }

  /** Calls the function that JavaScript calls by [function] and returns what its body returned. */
  fun call(function: String): Any? = definition.functions.getValue(function)()

  fun destroy() = definition.onDestroy.forEach { it() }
}
