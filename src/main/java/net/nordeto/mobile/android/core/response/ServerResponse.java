/*
 * Holds one server reply: an integer type fixed at construction and a body string that stays null
 * until setBody is called.
 */
package net.nordeto.mobile.android.core.response;

/**
 * representation of response from server
 */
public class ServerResponse {

  private int type;
  private String body;

  public ServerResponse(final int type) {
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public String getBody() {
    return body;
  }
}
