/*
 * Pairs incoming and outgoing channels as a transport, and models text or binary WebSocket frames.
 */
package fleet.rpc.core

import kotlinx.coroutines.channels.*
import kotlinx.serialization.Serializable

class Transport<T>(val incoming: ReceiveChannel<T>, val outgoing: SendChannel<T>)

@Serializable
data class TransportMessage(val payload: String)

sealed class WebSocketMessage {
  class Text(val text: String) : WebSocketMessage()
  class Binary(val bytes: ByteArray) : WebSocketMessage()

  /**
   * A Text frame makes this cast throw ClassCastException.
   */
  fun bytesOrThrow(): ByteArray = (this as Binary).bytes
}
