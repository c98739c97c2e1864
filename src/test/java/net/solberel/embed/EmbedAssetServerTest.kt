package net.solberel.embed

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The serving rules that the embedded surface rests on. */
class EmbedAssetServerTest {
  private val page = "<html><head></head></html>".toByteArray()
  private val servers = mutableListOf<EmbedAssetServer>()

  @After
  fun close() = servers.forEach { it.close() }

  private fun asset(path: String, bytes: ByteArray) = EmbedAssetServer.Asset(path, sha256(bytes), bytes.size.toLong())

  /**
   * The inventory lists exactly the stored files by default; passing listed apart from stored lets
   * a test make the two disagree.
   */
  private fun server(
    stored: Map<String, ByteArray>,
    listed: List<EmbedAssetServer.Asset> = stored.map { asset(it.key, it.value) },
    upstream: String = "https://chat.example",
  ) = EmbedAssetServer({ stored[it] ?: throw IOException(it) }, listed, upstream, "user-1", "token-1", "boot()").also { servers += it }

  /** Sends one raw request and returns the whole answer. */
  private fun raw(port: Int, request: String): String =
    Socket("127.0.0.1", port).use { socket ->
      socket.getOutputStream().write(request.toByteArray())
      // readBytes returns only at end of stream, so this depends on the server closing the
      // connection after its answer.
      socket.getInputStream().readBytes().toString(Charsets.UTF_8)
    }

  private fun port(started: Map<String, String>) = started["origin"]!!.substringAfterLast(':').toInt()

  /** A request to a started server, with its owner header and its own Host unless told otherwise. */
  private fun request(
    started: Map<String, String>,
    target: String,
    headers: String = "X-Posse-Embed-Owner: ${started["ownerHeader"]}\r\n",
    method: String = "GET",
    host: String = "127.0.0.1:${port(started)}",
  ) = raw(port(started), "$method $target HTTP/1.1\r\nHost: $host\r\n$headers\r\n")

  @Test
  fun requestsNeedTheSecretTheirOwnHostAndOrigin() {
    val started = server(mapOf("index.html" to page)).start()
    val port = port(started)
    val owner = "X-Posse-Embed-Owner: ${started["ownerHeader"]}\r\n"
    fun get(target: String, headers: String, host: String = "127.0.0.1:$port") =
      request(started, target, headers, host = host).substringBefore("\r\n")

    // The first answer sets a cookie, and only its name=value part before the first semicolon is
    // kept to replay.
    val cookie = request(started, "/index.html")
      .lines().first { it.startsWith("Set-Cookie: ") }.removePrefix("Set-Cookie: ").substringBefore(';')
    assertEquals("HTTP/1.1 200 Response", get("/index.html", "Cookie: theme=dark; $cookie\r\n"))
    assertEquals("HTTP/1.1 403 Response", get("/index.html", ""))
    assertEquals("HTTP/1.1 403 Response", get("/index.html", "Cookie: ${cookie}0\r\n"))
    assertEquals("HTTP/1.1 403 Response", get("/index.html", owner, host = "localhost:$port"))
    assertEquals("HTTP/1.1 403 Response", get("/index.html", owner + "Origin: http://evil.example\r\n"))
    assertEquals("HTTP/1.1 200 Response", get("/index.html", owner + "Origin: ${started["origin"]}\r\n"))
    assertEquals("HTTP/1.1 404 Response", get("/missing.html", owner))
    // These raw requests carry no Host header; the first also has a space after the version, and
    // the second uses POST.
    assertEquals("HTTP/1.1 400 Response", raw(port, "GET /index.html HTTP/1.1 \r\n\r\n").substringBefore("\r\n"))
    assertEquals("HTTP/1.1 400 Response", raw(port, "POST /index.html HTTP/1.1\r\n\r\n").substringBefore("\r\n"))
  }

  @Test
  fun servesOnlyInventoriedBytesAndHeadHasNoBody() {
    val script = "run()".toByteArray()
    val started = server(
      mapOf("index.html" to page, "app.js" to "altered()".toByteArray()),
      listOf(asset("index.html", page), asset("app.js", script)),
    ).start()
    // app.js is stored with bytes that do not match its inventory digest, so it is reported
    // missing, not served.
    assertTrue(request(started, "/app.js").startsWith("HTTP/1.1 404 "))
    val head = request(started, "/index.html", method = "HEAD")
    // The bootstrap is put as a script at the start of head, so the 26-byte page grows by 23 to 49
    // bytes, the length HEAD must report.
    val served = "<html><head><script>boot()</script></head></html>"
    assertTrue(head.startsWith("HTTP/1.1 200 ") && head.contains("Content-Length: ${served.length}\r\n"))
    assertTrue(head.endsWith("\r\n\r\n"))
    // The policy allows the inline script by hash and app.js by its full URL under the origin.
    assertTrue(head.contains("script-src 'sha256-") && head.contains(" ${started["origin"]}/app.js; "))
  }

  @Test
  fun anUpstreamErrorIsA502() {
    MockWebServer().use { chat ->
      chat.start(InetAddress.getByName("127.0.0.1"), 0)
      chat.enqueue(MockResponse().setResponseCode(500))
      val started = server(mapOf("index.html" to page), upstream = "http://127.0.0.1:${chat.port}").start()
      val answer = request(started, "/file-upload/a/b.png")
      assertTrue(answer.startsWith("HTTP/1.1 502 "))
      // The media path reaches upstream unchanged, while upstream's 500 comes back as 502.
      assertEquals("/file-upload/a/b.png", chat.takeRequest().path)
    }
  }

  @Test
  fun constructorRefusesABadServerADuplicateOrNoEntry() {
    val index = asset("index.html", page)
    // Upstream must be a bare http or https origin. A path or another scheme is refused, as are a
    // duplicate inventory path and an inventory without index.html.
    assertThrows(IllegalArgumentException::class.java) { server(emptyMap(), listOf(index), upstream = "https://chat.example/api") }
    assertThrows(IllegalArgumentException::class.java) { server(emptyMap(), listOf(index), upstream = "ftp://chat.example") }
    assertThrows(IllegalArgumentException::class.java) { server(emptyMap(), listOf(index, index)) }
    assertThrows(IllegalArgumentException::class.java) { server(emptyMap(), listOf(asset("app.js", page))) }
  }

  @Test
  fun assetAndMediaPaths() {
    assertTrue(EmbedAssetServer.assetPath("static/js/app.1.js"))
    // Refused: a leading or trailing slash, an empty segment, a dot segment and a space.
    for (path in listOf("/a", "a/", "a//b", "a/../b", "./a", "a b")) assertFalse(path, EmbedAssetServer.assetPath(path))
    // Accepted: /avatar/ with one name, /file-upload/ with an id and a name, and a query keyed
    // size or format, even with an empty value.
    for (target in listOf("/avatar/alice", "/file-upload/id/name.png?size=64&format=webp", "/avatar/a?size=")) {
      assertTrue(target, EmbedAssetServer.mediaPath(target))
    }
    // Refused: a missing or extra segment, encoded dots or slash, a fragment, a backslash, a bare
    // key, another key and a second '?'.
    for (target in listOf("/avatar/", "/avatar/a/b", "/file-upload/id", "/avatar/%2e%2e", "/avatar/a%2Fb", "/avatar/a#x", "/avatar/a\\b", "/avatar/a?size", "/avatar/a?other=1", "/avatar/a?x=1?y")) {
      assertFalse(target, EmbedAssetServer.mediaPath(target))
    }
  }
}
