// Stand-in for the Expo modules runtime (expo-modules-core): the module base class and its
// definition DSL, with only what BeamScannerServiceModule calls. The host side is ModuleHolder.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Given by the host before it reads the definition. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  /** Delivers the event to the listener that the host (the JavaScript side) set. */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

/** What a module declares: its name, its lifecycle blocks and the functions JavaScript may call. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val onCreate = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()
  val functions = mutableMapOf<String, () -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  /** Names the events the module sends; this stand-in delivers every sendEvent, so keeps none. */
  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = body
  }

  init {
    block()
  }
}
