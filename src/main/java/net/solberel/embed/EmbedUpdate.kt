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
  val updateUrl = values[0] as String
  val sigUrl = values[1] as String
  val currentVersion = values[2] as String
  val packageDir = values[3] as String
  // Any Number is accepted; toInt truncates, so 2.9 becomes 2.
  val packageSize = (values[4] as Number).toInt()

  try {
    withContext(Dispatchers.IO) {
      EmbedUpdateWork(
        module = module,
        updateUrl = updateUrl,
        sigUrl = sigUrl,
        currentVersion = currentVersion,
        packageDir = packageDir,
        packageSize = packageSize
      )
    }
  } catch (failure: EmbedUpdateDownload.Failure) {
    throw CodedException(failure.code, failure.message, failure)
  }
}
