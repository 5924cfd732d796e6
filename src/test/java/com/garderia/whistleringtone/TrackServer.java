/*
 * HTTP server on localhost at the port of the given track URL, serving files from stubs/audio by
 * the request path. Every request goes through handle. close releases a blocked slow.mp3 request
 * before stopping.
 */
package com.garderia.whistleringtone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * The track server for tests: stubs/audio on the port of the playlist's URLs, and /slow.mp3,
 * whose second half waits for release(); an .html path answers text/html.
 */
public class TrackServer implements AutoCloseable
{
  final HttpServer server;
  final CountDownLatch released = new CountDownLatch(1);
  
  public TrackServer(String trackUrl) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("localhost", URI.create(trackUrl).getPort()), 0);
    server.createContext("/", this::handle);
    server.start();
  }
  
  void handle(HttpExchange exchange) throws IOException
  {
    String name = exchange.getRequestURI().getPath().substring(1);
    // slow.mp3 serves the bytes of whistle1.mp3.
    File file = new File("stubs/audio", name.equals("slow.mp3") ? "whistle1.mp3" : name);
    byte[] body = name.endsWith(".html") ? "<html></html>".getBytes() : file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : name.endsWith(".wav") ? "audio/wav" : "audio/mpeg");
    // A length of -1 sends the 404 with no body.
    exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      if (name.equals("slow.mp3")) {
        out.write(body, 0, body.length / 2);
        out.flush();
        // Holds this request after the first half, for example 500 of 1001 bytes, until release;
        // the remaining 501 bytes follow after.
        released.await();
        out.write(body, body.length / 2, body.length - body.length / 2);
      } else if (body != null) {
        out.write(body);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
  
  public void release()
  {
    released.countDown();
  }
  
  @Override
  public void close()
  {
    // Releasing first keeps a handler waiting on slow.mp3 from staying blocked after the stop.
    release();
    server.stop(0);
  }
}
