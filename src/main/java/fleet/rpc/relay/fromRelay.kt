/*
 * Converts a WebSocket message from the relay into raw bytes using bytesOrThrow.
 */
package fleet.rpc.relay

import fleet.rpc.core.WebSocketMessage

internal fun fromRelay(wsMsg: WebSocketMessage): ByteArray = wsMsg.bytesOrThrow()
