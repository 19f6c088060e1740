package net.nordeto.mobile.android.core.response;

import java.io.Serializable;

/**
 * event sent to UI on a heartbeat from server
 */
public class HeartbeatEvent implements Serializable {

}
