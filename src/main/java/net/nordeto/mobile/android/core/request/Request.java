/*
 * Collects typed parameters under string keys, together with a numeric request code and a retry
 * limit. It renders them either as a key=value& string or as a list of HttpClient name-value
 * pairs. A sender can count attempts with incrementRetry and test them against the limit with
 * isExhausted. The limit is 3 unless the second constructor sets it.
 */
package net.nordeto.mobile.android.core.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * a request received by server
 */
public class Request {

  /**
   * Raw HashMap keyed by String, so a repeated key replaces the earlier value, and both renderings
   * follow the map's unspecified iteration order.
   */
  private final HashMap params = new HashMap();
  private byte retryCount = 0;
  private final byte maxRetries;

  private short version = 1;
  private short code;

  public Request(final short code) {
    maxRetries = 3;
    this.code = code;
  }

  public Request(final short code, final byte maxRetry) {
    maxRetries = maxRetry;
    this.code = code;
  }

  public short getVersion() {
    return version;
  }

  public void put(final String key, final Double param) {
    params.put(key, param);
  }

  public void put(final String key, final Integer param) {
    params.put(key, param);
  }

  public void put(final String key, final String param) {
    params.put(key, param);
  }

  public void incrementRetry() {
    retryCount++;
  }

  /**
   * With the default limit, three incrementRetry calls give 3 >= 3, so this returns true; a limit
   * of 0 is exhausted from the start.
   */
  public boolean isExhausted() {
    return retryCount >= maxRetries;
  }

  /**
   * Every entry is followed by '&' and values are appended unencoded: {a=1} yields "a=1&", and an
   * empty map yields "".
   */
  public String toQueryString() {
    StringBuilder out = new StringBuilder();
    Entry entry;

    for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
      entry = (Entry) i.next();
      out.append(entry.getKey());
      out.append("=");
      out.append(entry.getValue());
      out.append("&");
    }

    return out.toString();
  }

  public List toNameValuePairs() {
    List pairs = new ArrayList(params.size());
    Entry entry;
    NameValuePair pair;

    for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
      entry = (Entry) i.next();
      pair = new BasicNameValuePair((String) entry.getKey(), entry.getValue().toString());
      pairs.add(pair);
    }

    return pairs;
  }

  public short getCode() {
    return code;
  }
}
