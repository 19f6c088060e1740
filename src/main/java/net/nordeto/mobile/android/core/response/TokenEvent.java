package net.nordeto.mobile.android.core.response;

import java.io.Serializable;

/**
 * a token event sent by server
 */
public class TokenEvent implements Serializable {

}
