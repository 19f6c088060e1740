/*
 * Carries a batch of chat messages from the service to the UI. Callers fill the mutable list
 * returned by getMessages in place, and toString prints it as MessagesResponse{messages=[...]}.
 */
package net.nordeto.mobile.android.core.response;

import java.util.ArrayList;
import java.util.List;

public class MessagesResponse extends Response {

  private List messages = new ArrayList();

  public List getMessages() {
    return messages;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("MessagesResponse");
    sb.append("{messages=").append(messages);
    sb.append('}');
    return sb.toString();
  }
}
