/*
 * Callback interface through which a socket reports open, close, error and parsed-message events
 * to its added listeners.
 */
package com.talmedor.network;

import com.talmedor.models.TiWiSocketResponse;

public interface SocketListener {
	public void onTiwiSocketOpen(String response);
	public void onTiwiSocketClose(String reason);
	public void onTiwiSocketError(String reason);
	public void onTiwiSocketMessage(TiWiSocketResponse response);

}
