/*
 * Wraps raw bytes in a binary WebSocket message for sending to the relay.
 */
package fleet.rpc.relay

import fleet.rpc.core.WebSocketMessage

internal fun toRelay(bytes: ByteArray): WebSocketMessage.Binary = WebSocketMessage.Binary(bytes)
