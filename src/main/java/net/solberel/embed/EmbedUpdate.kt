package net.solberel.embed

import expo.modules.kotlin.exception.CodedException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the embed update work on Dispatchers.IO.
 *
 * Two failure surfaces:
 *   - EmbedUpdateDownload.Failure → rethrown as a CodedException with its `code`.
 *   - Anything else → rethrown as-is.
 */
suspend fun runEmbedUpdate(module: PosseEmbedAssetsModule, values: Array<Any?>) {
  // Positional arguments: fewer than five entries or a wrong type throws before any IO work
  // starts.
  val folder = values[0] as String
  val path = values[1] as String
  val url = values[2] as String
  val sha256 = values[3] as String
  // Any Number is accepted; toInt truncates, so 2.9 becomes 2.
  val size = (values[4] as Number).toInt()

  try {
    withContext(Dispatchers.IO) {
      downloadFile(
        module = module,
        folder = folder,
        path = path,
        url = url,
        sha256 = sha256,
        size = size
      )
    }
  } catch (failure: EmbedUpdateDownload.Failure) {
    throw CodedException(failure.code, failure.message, failure)
  }
}
