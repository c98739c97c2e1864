/*
 * Runs the start sequence once against a mock upstream and prints each step's result instead of
 * asserting.
 */
package net.solberel.possechat

import java.net.InetAddress
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: launches the app and does the JavaScript side's part for the
 * bundled web client (prepare, start, load the entry page, stop). Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val host = Host()
    MockWebServer().use { chat ->
      chat.start(InetAddress.getByName("127.0.0.1"), 0)
      // prepare's root is passed on to start, as the JavaScript side does.
      val prepared = host.call("prepare") as Map<*, *>
      println("prepare: root ${prepared["root"]}, manifest ${prepared["manifest"]}")
      // Upstream is the local mock server, so no outside host is contacted.
      val started = host.start(prepared["root"] as String, host.bundledFiles(), "http://127.0.0.1:${chat.port}")
      println("start: origin ${started["origin"]}, id ${started["id"]}")
      fetch("${started["origin"]}/index.html", started["ownerHeader"] as String).use { page ->
        println("GET /index.html: ${page.code}\n${page.body!!.string()}")
      }
      // stop takes the id that start returned.
      host.call("stop", started["id"])
      println("stopped")
    }
  }
}
