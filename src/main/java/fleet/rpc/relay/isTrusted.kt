/*
 * Trusts a certificate only when the JWK thumbprint of its public key equals the session
 * thumbprint.
 */
package fleet.rpc.relay

import fleet.rpc.relay.jwt.JWKThumbprint
import fleet.rpc.relay.jwt.jwk
import fleet.rpc.relay.jwt.publicKey
import java.security.cert.X509Certificate

internal fun isTrusted(sessionThumbprint: JWKThumbprint, certificate: X509Certificate): Boolean =
  certificate.publicKey().jwk().thumbprint == sessionThumbprint
