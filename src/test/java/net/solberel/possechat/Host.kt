/*
 * Boots MainActivity under Robolectric so that tests reach the PosseEmbedAssets module through the
 * Expo AppContext the activity's delegate creates. call invokes module functions by name. start
 * builds the JSON config the JavaScript side would send, and fetch plays the WebView's entry-page
 * GET.
 */
package net.solberel.possechat

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

const val BOOTSTRAP = "window.embedBootstrap = true;"

/** Launches MainActivity from the manifest, as Android does, with the Expo host it starts. */
class Host {
  /**
   * setup takes the activity through to resumed, so the delegate has created appContext by the
   * time the lines below read it.
   */
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val activity: MainActivity = controller.get()
  val app: AppContext = (activity.reactActivityDelegate as ReactActivityDelegateWrapper).appContext

  fun call(function: String, vararg arguments: Any?): Any? = app.callFunction("PosseEmbedAssets", function, *arguments)

  /** The files that the bundled manifest lists, as the JavaScript app hands them to start. */
  fun bundledFiles(): JSONArray = JSONObject((call("prepare") as Map<*, *>)["manifest"] as String).getJSONArray("files")

  fun start(
    root: String,
    files: JSONArray,
    server: String = "https://chat.example",
    expected: Any? = call("generation"),
  ): Map<*, *> {
    val config = JSONObject().put("root", root).put("files", files).put("server", server)
      .put("userID", "user-1").put("authToken", "token-1").put("bootstrap", BOOTSTRAP)
    return call("start", config.toString(), expected) as Map<*, *>
  }
}

/** A GET with the owner header, as the WebView sends it for the entry page. */
fun fetch(url: String, owner: String?): Response {
  val request = Request.Builder().url(url)
  if (owner != null) request.header("X-Posse-Embed-Owner", owner)
  return OkHttpClient().newCall(request.build()).execute()
}
