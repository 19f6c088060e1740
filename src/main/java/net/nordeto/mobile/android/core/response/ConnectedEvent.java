package net.nordeto.mobile.android.core.response;

/**
 * event connection established with server
 */
public class ConnectedEvent extends Response {

}
