/*
 * Invokes the restart callback with the current coroutine scope and the given lobby session.
 */
package fleet.rpc.relay

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.restartEndpoint(
  endpointRestarted: (suspend (CoroutineScope, LobbySession) -> Unit),
  session: LobbySession,
) {
  endpointRestarted(this, session)
}
