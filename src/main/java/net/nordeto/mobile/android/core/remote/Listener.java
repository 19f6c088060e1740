/*
 * Callback that ServerClient invokes with each server reply after a successful request.
 */
package net.nordeto.mobile.android.core.remote;

import net.nordeto.mobile.android.core.response.ServerResponse;

public interface Listener {
    void onMessage(ServerResponse message);
}
