/*
 * Encodes an elliptic-curve public key as JWK JSON, and takes its thumbprint as the SHA-256 of
 * that exact text in unpadded base64url.
 */
package fleet.rpc.relay.jwt

import java.security.*
import java.security.cert.X509Certificate
import java.security.interfaces.ECPublicKey
import java.util.Base64

data class JWKThumbprint(val value: String)

class JWK(val json: String) {
  val thumbprint = JWKThumbprint(base64Url(MessageDigest.getInstance("SHA-256").digest(json.encodeToByteArray())))
}

fun X509Certificate.publicKey(): PublicKey = publicKey

fun PublicKey.jwk(): JWK {
  val key = this as ECPublicKey
  val bits = key.params.curve.field.fieldSize
  val size = (bits + 7) / 8
  // Pads with zeros and keeps the last size bytes. At size 32, a 33-byte value drops its sign byte
  // and a 31-byte one gains a leading zero.
  fun coordinate(n: java.math.BigInteger) = base64Url((ByteArray(size) + n.toByteArray()).takeLast(size).toByteArray())
  return JWK("""{"crv":"P-$bits","kty":"EC","x":"${coordinate(key.w.affineX)}","y":"${coordinate(key.w.affineY)}"}""")
}

private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
