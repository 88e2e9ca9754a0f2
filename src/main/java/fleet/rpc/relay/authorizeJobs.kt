/*
 * Runs the client side of an authorized relay exchange: it sends an authentication attempt,
 * requires an Authorized reply, then moves messages both ways. authorizeJobs runs
 * authorizeJobsFunction inside useAll over the transport's outgoing channel and the frontend
 * channel. Frontend messages go out as JSON inside Payload, and incoming Payloads are decoded
 * back.
 */
package fleet.rpc.relay

import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.rpc.relay.EndToEndTransportMessage.*
import fleet.util.channels.useAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal suspend fun CoroutineScope.authorizeJobs(
  transport: Transport<EndToEndTransportMessage>,
  sendToFrontend: SendChannel<TransportMessage>,
  receiveFromFrontend: ReceiveChannel<TransportMessage>,
  transportSerializer: KSerializer<TransportMessage>,
  attempt: ClientAuthorizationFlow.AuthenticationAttempt,
) {
  useAll(
    transport.outgoing,
    sendToFrontend
  ) {
    authorizeJobsFunction(
      transport = transport,
      receiveFromFrontend = receiveFromFrontend,
      transportSerializer = transportSerializer,
      sendToFrontend = sendToFrontend,
      attempt = attempt)
  }
}

internal suspend fun CoroutineScope.authorizeJobsFunction(
  transport: Transport<EndToEndTransportMessage>,
  receiveFromFrontend: ReceiveChannel<TransportMessage>,
  transportSerializer: KSerializer<TransportMessage>,
  sendToFrontend: SendChannel<TransportMessage>,
  attempt: ClientAuthorizationFlow.AuthenticationAttempt,
) {
  transport.outgoing.send(attempt)
  // Only the first reply is checked; anything other than Authorized throws, and no frontend
  // message is forwarded before this passes.
  check(transport.incoming.receive() == Authorized) { "Not authorized" }
  coroutineScope {
    launch {
      for (message in receiveFromFrontend) transport.outgoing.send(Payload(Json.encodeToString(transportSerializer, message)))
      // The loop ends once the frontend channel closes; closing outgoing then tells the peer no
      // more payloads follow.
      transport.outgoing.close()
    }
    for (message in transport.incoming) {
      // Any incoming message after authorization that is not a Payload fails this cast and throws.
      sendToFrontend.send(Json.decodeFromString(transportSerializer, (message as Payload).message))
    }
  }
}
