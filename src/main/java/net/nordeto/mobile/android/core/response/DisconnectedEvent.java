package net.nordeto.mobile.android.core.response;

/**
 * disconnect from server event
 */
public class DisconnectedEvent extends Response {

}
