/*
 * Wraps a byte transport in JSON message encoding and gives the caller a plain TransportMessage
 * transport, bridged to the relay by background jobs. relayEndToEnd builds the typed transport and
 * calls authorize. authorize launches authorizeJobs and runs body against two channels that those
 * jobs pump.
 */
package fleet.rpc.relay

import fleet.rpc.client.ClientId
import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.core.util.map
import fleet.rpc.relay.jwt.JWKThumbprint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Maps the raw end to end byte transport to JSON-serialized [EndToEndTransportMessage]s
 * and runs the authorization over it.
 */
internal suspend fun CoroutineScope.relayEndToEnd(
  authenticator: ClientAuthorizationFlow,
  clientId: ClientId,
  sessionThumbprint: JWKThumbprint,
  relayEndpoint: String,
  end2EndSerializer: KSerializer<EndToEndTransportMessage>,
  body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit,
  fingerprint: Fingerprint,
  end2endTransport: Transport<ByteArray>,
) {
  RelayClient.log.debug { "Established end to end channel via $relayEndpoint" }

  // Incoming bytes are read as UTF-8 text and then parsed as JSON; outgoing messages follow the
  // reverse path.
  val end2EndTransportMessageTransport = Transport(
    incoming =
    end2endTransport.incoming.map { bytes ->
      Json.decodeFromString(end2EndSerializer, bytes.decodeToString())
    },
    outgoing = end2endTransport.outgoing.map { e2e ->
      Json.encodeToString(end2EndSerializer, e2e).encodeToByteArray()
    }
  )
  authorize(end2EndTransportMessageTransport, authenticator, clientId, sessionThumbprint, body)
}

internal suspend fun CoroutineScope.authorize(
  transport: Transport<EndToEndTransportMessage>,
  authenticator: ClientAuthorizationFlow,
  clientId: ClientId,
  sessionThumbprint: JWKThumbprint,
  body: suspend CoroutineScope.(Transport<TransportMessage>) -> Unit,
) {
  // Both channels are unbuffered, so each send suspends until the other side receives it.
  val toFrontend = Channel<TransportMessage>()
  val fromFrontend = Channel<TransportMessage>()
  val attempt = ClientAuthorizationFlow.AuthenticationAttempt(clientId.id, sessionThumbprint.value, authenticator.token)
  // Runs alongside body; body's sends wait until authorization succeeds, because fromFrontend is
  // read only after the Authorized reply.
  launch { authorizeJobs(transport, toFrontend, fromFrontend, TransportMessage.serializer(), attempt) }
  body(Transport(incoming = toFrontend, outgoing = fromFrontend))
  // When body returns, this ends the forwarding loop, which then closes the transport's outgoing
  // side.
  fromFrontend.close()
}
