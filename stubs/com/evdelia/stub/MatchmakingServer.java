/*
 * A stand-in for the game's matchmaking server, which this project does not have: it is not the
 * real server. It holds one player's ranked queue on 127.0.0.1 and answers the two requests that
 * com.evdelia.notify.MatchWatch makes, so that the watch can run here.
 */
package com.evdelia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class MatchmakingServer implements AutoCloseable {
  private static final String STATE_PATH = "/v1/matchmaking/state";
  private static final String LEAVE_PATH = "/v1/matchmaking/ranked";

  private final HttpServer server;
  private final String token;
  private final long pollAfterMs;

  private String state = "Searching";
  private String opponent = "";
  private long acceptWithinMs;
  private boolean sessionEnded;
  private int polls;
  private int leaves;

  /** Listens on a free port of 127.0.0.1, accepting only {@code token} as the bearer. */
  public MatchmakingServer(String token, long pollAfterMs) throws IOException {
    this.token = token;
    this.pollAfterMs = pollAfterMs;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public synchronized void offer(String to, long acceptWithin) {
    state = "Offered";
    opponent = to;
    acceptWithinMs = acceptWithin;
  }

  public synchronized void idle() {
    state = "Idle";
    opponent = "";
  }

  /** From now on every request answers 401. */
  public synchronized void endSession() {
    sessionEnded = true;
  }

  /** How many reads of the state were answered. */
  public synchronized int polls() {
    return polls;
  }

  /** How many times the player left the queue. */
  public synchronized int leaves() {
    return leaves;
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    int code;
    byte[] body = new byte[0];
    synchronized (this) {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getPath();
      boolean known = !sessionEnded
          && ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
      if (!(("GET".equals(method) && STATE_PATH.equals(path))
          || ("DELETE".equals(method) && LEAVE_PATH.equals(path)))) {
        code = 404;
      } else if (!known) {
        code = 401;
      } else if ("DELETE".equals(method)) {
        leaves++;
        idle();
        code = 204;
      } else {
        polls++;
        code = 200;
        body = stateJson().getBytes(StandardCharsets.UTF_8);
      }
    }
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private String stateJson() {
    try {
      return new JSONObject()
          .put("state", state)
          .put("opponent", opponent)
          .put("acceptWithinMs", acceptWithinMs)
          .put("pollAfterMs", pollAfterMs)
          .toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
