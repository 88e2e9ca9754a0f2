/*
 * Holds the relay logger and the serializable messages of end-to-end relaying, including the
 * authentication attempt.
 */
package fleet.rpc.relay

import java.util.logging.Logger
import kotlinx.serialization.Serializable

internal object RelayClient {
  val log = Logger.getLogger("RelayClient")
}

/**
 * The lambda is passed as a Supplier, so the message is built only when FINE logging is enabled.
 */
internal fun Logger.debug(message: () -> String) = fine(message)

data class Fingerprint(val value: String)

data class LobbySession(val id: String)

class ClientAuthorizationFlow(val token: String) {
  @Serializable
  data class AuthenticationAttempt(val clientId: String, val sessionThumbprint: String, val token: String) :
    EndToEndTransportMessage()
}

@Serializable
sealed class EndToEndTransportMessage {
  @Serializable
  data object Authorized : EndToEndTransportMessage()

  @Serializable
  data class Payload(val message: String) : EndToEndTransportMessage()
}
