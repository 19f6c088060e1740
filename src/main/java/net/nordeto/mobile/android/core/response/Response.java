package net.nordeto.mobile.android.core.response;

import java.io.Serializable;

/**
 * Base Response
 */
public class Response implements Serializable {

}
