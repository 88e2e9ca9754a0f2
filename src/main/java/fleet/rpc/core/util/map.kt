/*
 * Each map returns a new channel that a coroutine links to the original, applying f to every
 * element on the way.
 */
package fleet.rpc.core.util

import kotlinx.coroutines.*
import kotlinx.coroutines.channels.*

fun <A, B> ReceiveChannel<A>.map(f: (A) -> B): ReceiveChannel<B> = Channel<B>().also { pipe(this, it, f) }

fun <A, B> SendChannel<B>.map(f: (A) -> B): SendChannel<A> = Channel<A>().also { pipe(it, this, f) }

private fun <A, B> pipe(from: ReceiveChannel<A>, to: SendChannel<B>, f: (A) -> B) {
  CoroutineScope(Dispatchers.Unconfined).launch {
    // Any failure while consuming, converting or sending becomes the target's close cause, and a
    // null cause closes it normally.
    to.close(runCatching { from.consumeEach { to.send(f(it)) } }.exceptionOrNull())
  }
}
