package com.reactnativecommunity.webview

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PosseEmbedNavigationTest {
  private val owner = "a".repeat(64)
  private val entry = "http://127.0.0.1:8080/index.html"

  @Test
  fun withoutAnOwnerHeaderTheGuardDoesNotApply() {
    assertNull(PosseEmbedNavigation.fromSource(entry, mapOf("Other" to owner)))
    assertNull(PosseEmbedNavigation.fromSource(entry, null))
  }

  @Test
  fun aBadOwnerOrSourceAllowsNothing() {
    // The lower-case header name still gives a guard, so the name is matched ignoring case, yet
    // the upper-case owner value is refused.
    assertFalse(PosseEmbedNavigation.fromSource(entry, mapOf("x-posse-embed-owner" to "A".repeat(64))).allows(entry))
    for (source in listOf("https://127.0.0.1:8080/index.html", "http://localhost:8080/index.html", "http://127.0.0.1/index.html", "http://127.0.0.1:8080/other.html", "http://u@127.0.0.1:8080/index.html")) {
      assertFalse(source, PosseEmbedNavigation.fromSource(source, mapOf("X-Posse-Embed-Owner" to owner)).allows(entry))
    }
  }

  @Test
  fun onlyTheEntryAndItsQueriesAreAllowed() {
    val guard = PosseEmbedNavigation.fromSource("$entry?x=1", mapOf("X-Posse-Embed-Owner" to owner))
    assertTrue(guard.allows(entry))
    assertTrue(guard.allows("$entry?room=general"))
    for (url in listOf("$entry#top", "${entry}x", "$entry?a=\\b", "$entry?a b", "http://127.0.0.1:8081/index.html", "http://127.0.0.1:8080/index.html/..", null)) {
      assertFalse(url, guard.allows(url))
    }
  }
}
