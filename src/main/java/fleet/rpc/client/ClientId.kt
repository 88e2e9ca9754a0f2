/*
 * Wraps a client's string identifier as a distinct value type.
 */
package fleet.rpc.client

data class ClientId(val id: String)
