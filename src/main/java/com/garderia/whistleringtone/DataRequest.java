/*
 * Each request fetches its URL once on a new thread started by start(), reads the whole body into
 * memory and calls the listener on that same thread with either the bytes and content type or a
 * message and an error type. cancel() only sets a volatile flag, which the read loop checks, so
 * the transfer stops after the block in progress.
 */
package com.garderia.whistleringtone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL on a worker thread and hands the result, or an error, to its listener there.
 */
public class DataRequest
{
  public interface Listener
  {
    void onResult(ResultData result);
    
    /**
     * @param errorType -1 a network failure, -2 cancelled, -3 an HTTP error status.
     */
    void onError(String message, int errorType);
  }
  
  private final String url;
  private final Listener listener;
  private volatile boolean cancelled;
  
  public DataRequest(String url, Listener listener)
  {
    this.url = url;
    this.listener = listener;
  }
  
  public void start()
  {
    new Thread(this::fetch, "DataRequest").start();
  }
  
  public void cancel()
  {
    cancelled = true;
  }
  
  private void fetch()
  {
    HttpURLConnection connection = null;
    try
    {
      connection = (HttpURLConnection) new URL(url).openConnection();
      // A status of 400 or more, e.g. 404, reports "HTTP 404 Not Found" with type -3 and reads no
      // body.
      if (connection.getResponseCode() >= 400) {
        listener.onError("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage(), -3);
        return;
      }
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      try (InputStream in = connection.getInputStream()) {
        // The flag is tested after every read, so a cancel ends the copy at the next block
        // boundary.
        for (int count; (count = in.read(buffer)) >= 0 && !cancelled; ) {
          data.write(buffer, 0, count);
        }
      }
      // Any cancel before this check, even one after the last byte, reports -2 instead of a
      // result.
      if (cancelled) {
        listener.onError("Cancelled", -2);
      } else {
        listener.onResult(new ResultData(data.toByteArray(), connection.getContentType()));
      }
    }
    catch (IOException e)
    {
      // Every I/O failure, including a malformed URL, reports the exception text with type -1.
      listener.onError(e.toString(), -1);
    }
    finally
    {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }
}
