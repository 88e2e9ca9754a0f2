/*
 * Runs body, then closes every given channel with body's failure, or normally on success, and
 * rethrows that failure.
 */
package fleet.util.channels

import kotlinx.coroutines.channels.SendChannel

suspend fun <T> useAll(vararg channels: SendChannel<*>, body: suspend () -> T): T {
  val result = runCatching { body() }
  channels.forEach { it.close(result.exceptionOrNull()) }
  return result.getOrThrow()
}
