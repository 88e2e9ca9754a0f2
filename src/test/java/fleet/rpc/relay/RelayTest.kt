/*
 * Tests frame conversion, endpoint restart, certificate trust and an end-to-end exchange against
 * an in-memory fake relay.
 */
package fleet.rpc.relay

import fleet.rpc.client.ClientId
import fleet.rpc.core.*
import fleet.rpc.relay.jwt.JWKThumbprint
import java.security.cert.*
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json

class RelayTest {
  @Test
  fun frames() {
    val bytes = byteArrayOf(1, 2)
    assertContentEquals(bytes, fromRelay(toRelay(bytes)))
    // A text frame must be rejected.
    assertFails { fromRelay(WebSocketMessage.Text("a")) }
  }

  @Test
  fun restart() = runBlocking {
    var restarted: LobbySession? = null
    coroutineScope {
      // The delay sets restarted only after a suspension, so the assertion passes only if the
      // launched job finishes before coroutineScope returns.
      restartEndpoint({ scope, s -> scope.launch { delay(9); restarted = s } }, LobbySession("s"))
    }
    assertEquals(LobbySession("s"), restarted)
  }

  @Test
  fun trust() {
    val certificate = CertificateFactory.getInstance("X.509")
      .generateCertificate(javaClass.getResourceAsStream("/cert.der")) as X509Certificate
    assertTrue(isTrusted(JWKThumbprint("BvtHwMWkycLZSDKTHoHst1L6wS-CaAFP5DuX_nCHFRg"), certificate))
    assertFalse(isTrusted(JWKThumbprint("x"), certificate))
  }

  private fun relay(token: String) = runBlocking {
    // sent carries client-to-relay frames and replies carries relay-to-client frames, and
    // Transport(replies, sent) wires them as incoming and outgoing.
    val sent = Channel<ByteArray>()
    val replies = Channel<ByteArray>()
    val serializer = EndToEndTransportMessage.serializer()
    launch {
      // Only a first frame containing secret earns Authorized and an echo of the next frame.
      // Otherwise replies just closes.
      if ("secret" in sent.receive().decodeToString()) {
        replies.send(Json.encodeToString(serializer, EndToEndTransportMessage.Authorized).encodeToByteArray())
        replies.send(sent.receive())
      }
      replies.close()
    }
    var received: TransportMessage? = null
    relayEndToEnd(ClientAuthorizationFlow(token), ClientId("c"), JWKThumbprint("j"), "relay", serializer, {
      it.outgoing.send(TransportMessage("hi"))
      received = it.incoming.receive()
    }, Fingerprint("f"), Transport(replies, sent))
    received
  }

  /**
   * On a mismatch the unbuffered channels can block forever, so the timeout turns a hang into a
   * failure.
   */
  @Test(timeout = 9000)
  fun endToEnd() {
    assertEquals(TransportMessage("hi"), relay("secret"))
    assertFails { relay("wrong") }
  }
}
