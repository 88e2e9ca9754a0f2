package fleet.rpc.relay

import fleet.rpc.core.Transport
import fleet.rpc.core.TransportMessage
import fleet.util.channels.useAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.serialization.KSerializer

/**
 * Runs the authorization exchange between the end to end transport and the frontend.
 * transport.outgoing and sendToFrontend are the two send channels handed to useAll around it.
 */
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
