/*
 * Exposes an Expo module through which JavaScript prepares, updates and serves embedded web
 * assets. `prepare` reads the manifest, signature and pin from the app's bundled assets.
 * `prepareUpdate` and the update functions read and write a downloaded bundle through
 * `EmbedUpdateFiles`. `start` builds an `EmbedAssetServer` from a JSON config and registers it
 * under a random id. A shared lock guards the server map and a generation counter. A caller reads
 * `generation` first and passes it to `start`, so an `invalidateSession` or destroy in between
 * makes that `start` fail rather than leave a server from the old session running.
 */
package net.solberel.embed

import android.content.Context
import android.util.Base64
import androidx.webkit.WebViewFeature
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps
import java.util.UUID
import org.json.JSONObject

class PosseEmbedAssetsModule : Module() {
  private val lock = Any()
  /**
   * Live servers keyed by the UUID returned from `start`; `stop` and `invalidate` remove entries
   * and close them.
   */
  private val servers = mutableMapOf<String, EmbedAssetServer>()
  private var generation = 0
  /**
   * Lazy, so the missing-context exception surfaces on first use of an update function rather than
   * at module creation.
   */
  val updateFiles by lazy { EmbedUpdateFiles((appContext.reactContext ?: throw IllegalStateException("No active app")).filesDir) }
  val updateDownload by lazy { EmbedUpdateDownload(updateFiles, false) }

  private fun invalidate() {
    // Snapshot and clear under the lock, but close outside it, so slow `close` calls never block
    // `start`, `stop` or `generation`. Bumping the counter makes every in-flight `start` fail its
    // generation check.
    val current = synchronized(lock) {
      generation += 1
      val values = servers.values.toList()
      servers.clear()
      values
    }
    for (server in current) {
      server.close()
    }
  }

  override fun definition() =
    ModuleDefinition {
      Name("PosseEmbedAssets")

      View(EmbedHostFrameView::class) {
        UseCSSProps()
        Prop("leadingEdgeWidth") { view: EmbedHostFrameView, width: Double ->
          PosseEmbedAssetsModuleViewNoOp(view, width)
        }
        Prop("active") { view: EmbedHostFrameView, active: Boolean ->
          PosseEmbedAssetsModuleViewParker(view, active)
        }
      }

      Function("generation") {
        // Read under the lock so the value matches what `start` later compares against.
        synchronized(lock) { generation }
      }

      Function("invalidateSession") {
        invalidate()
      }

      AsyncFunction("prepare") {
        // Rejected before any file is read; `prepareUpdate` repeats the same check.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
          throw IllegalStateException("This WebView cannot attest the message frame.")
        }
        val context = appContext.reactContext ?: throw IllegalStateException("No active app")
        // This fixed root string is what `start` recognises to choose bundled assets over an
        // update bundle.
        mapOf(
          "root" to "asset://posse-embed/",
          "manifest" to readAsset(context, "embed-manifest.json"),
          "signature" to readAsset(context, "embed-manifest.sig"),
          "pin" to readAsset(context, "embed-bundle.json"),
        )
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("prepareUpdate") { id: String ->
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
          throw IllegalStateException("This WebView cannot attest the message frame.")
        }
        // Each read is capped: 4 MiB for the manifest, 1 KiB for the signature, 16 KiB for the
        // pin.
        mapOf(
          "root" to updateFiles.bundleRoot(id).toURI().toString(),
          "manifest" to updateFiles.readText(id, "embed-manifest.json", 4 * 1024 * 1024),
          "signature" to updateFiles.readText(id, "embed-manifest.sig", 1024),
          "pin" to updateFiles.readText(id, "embed-bundle.json", 16 * 1024),
        )
      }.runOnQueue(Queues.MAIN)

      AsyncFunction("readUpdateState") { path: String ->
        updateFiles.readState(path)
      }

      AsyncFunction("writeUpdateState") { path: String, value: String? ->
        updateFiles.writeState(path, value)
      }

      AsyncFunction("listUpdateBundles") {
        updateFiles.listBundles()
      }

      AsyncFunction("listUpdateFiles") { id: String ->
        updateFiles.listFiles(id)
      }

      AsyncFunction("readUpdateFile") { id: String, path: String, max: Int ->
        Base64.encodeToString(
          updateFiles.readFile(id, path, max),
          Base64.NO_WRAP,
        )
      }

      AsyncFunction("verifyUpdateFiles") { id: String, paths: List<String>, digests: List<String>, sizes: List<Int> ->
        updateFiles.verifyFiles(id, paths, digests, sizes)
      }

      AsyncFunction("writeUpdateFile") { id: String, path: String, data: String ->
        // Base64 length of a 32 MiB payload
        if (data.length > 44739244) {
          throw IllegalStateException("Oversized embed update file")
        }
        val bytes = Base64.decode(data, Base64.NO_WRAP)
        // Round-trip check: only the exact `NO_WRAP` encoding of the decoded bytes is accepted, so
        // any text the decoder tolerates but would not itself produce is refused.
        if (Base64.encodeToString(bytes, Base64.NO_WRAP) != data) {
          throw IllegalStateException("Invalid embed file encoding")
        }
        updateFiles.writeFile(id, path, bytes)
      }

      AsyncFunction("downloadUpdateFile") Coroutine { id: String, path: String, url: String, sha256: String, size: Int ->
        runEmbedUpdate(this@PosseEmbedAssetsModule, arrayOf(id, path, url, sha256, size))
      }

      AsyncFunction("promoteUpdateBundle") { id: String ->
        updateFiles.promote(id)
      }

      AsyncFunction("removeUpdateBundle") { id: String ->
        updateFiles.remove(id)
      }

      AsyncFunction("start") { configJson: String, expected: Int ->
        val context = appContext.reactContext ?: throw IllegalStateException("No active app")
        val config = JSONObject(configJson)
        val rootUri = config.getString("root")
        // Any other root must resolve through `rootFromURI`.
        val root = if (rootUri == "asset://posse-embed/") null else updateFiles.rootFromURI(rootUri)
        val inputFiles = config.getJSONArray("files")
        val files =
          (0 until inputFiles.length()).map { index ->
            val item = inputFiles.getJSONObject(index)
            EmbedAssetServer.Asset(
              item.getString("path"),
              item.getString("sha256"),
              item.getLong("size"),
            )
          }
        val server =
          EmbedAssetServer(
            // Bundled assets when no update root is given, otherwise the update bundle's files
            PosseEmbedAssetReader(root, context, this@PosseEmbedAssetsModule),
            files,
            config.getString("server"),
            config.getString("userID"),
            config.getString("authToken"),
            config.getString("bootstrap"),
          )
        val id = UUID.randomUUID().toString()
        // First check: if the session was invalidated since the caller read `generation`, the
        // unstarted server is closed and nothing is registered.
        synchronized(lock) {
          if (expected != generation) {
            server.close()
            throw IllegalStateException("The embedded session changed.")
          }
          // Registered before starting, so an `invalidate` during `server.start()` still finds and
          // closes it.
          servers[id] = server
        }
        try {
          // Copied into a mutable map so the id can be added to the result.
          val start = server.start().toMutableMap()
          synchronized(lock) {
            // Second check after start. For example, the caller passes expected 3;
            // `invalidateSession` runs mid-start, making generation 4 and clearing the map. The
            // throw lands in the catch, which removes, closes and reports failure.
            if (expected != generation || servers[id] !== server) {
              throw IllegalStateException("The embedded session changed.")
            }
          }
          start["id"] = id
          start
        } catch (error: Exception) {
          synchronized(lock) { servers.remove(id) }
          server.close()
          throw IllegalStateException("The embedded surface could not start.")
        }
      }

      Function("stop") { id: String ->
        val server = synchronized(lock) { servers.remove(id) }
        server?.close()
      }

      OnDestroy {
        invalidate()
      }
    }

  /**
   * Reads `posse-embed/<name>` from the APK assets as text; opening a missing asset throws.
   */
  private fun readAsset(
    context: Context,
    name: String,
  ): String = context.assets.open("posse-embed/$name").bufferedReader().use { it.readText() }
}
