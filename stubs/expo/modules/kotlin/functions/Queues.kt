// Stand-in for Expo modules core's Queues. The stand-in host runs every call on the caller's
// thread, which under Robolectric is the main thread.
package expo.modules.kotlin.functions

enum class Queues {
  MAIN,
}
