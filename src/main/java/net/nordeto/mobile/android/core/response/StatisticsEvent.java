package net.nordeto.mobile.android.core.response;

import java.io.Serializable;

/**
 * server statistics sent to UI: users online and users chatting
 */
public class StatisticsEvent implements Serializable {

  private final int totalCount;
  private final int chattingCount;

  public StatisticsEvent(final int totalCount, final int chattingCount) {
    this.totalCount = totalCount;
    this.chattingCount = chattingCount;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public int getChattingCount() {
    return chattingCount;
  }
}
