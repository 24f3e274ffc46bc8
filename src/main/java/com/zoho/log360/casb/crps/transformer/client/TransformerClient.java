/*
 * Sends one HTTP request described by a TransformerRequest and returns the response body as a
 * string. execute opens a configured connection, writes the body, reads the reply, and disconnects
 * in a finally block so the connection is released on success or failure.
 */
package com.zoho.log360.casb.crps.transformer.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Low-level HTTP client for communicating with the transformer server.
 */
public class TransformerClient {

  private static final Logger log = LoggerFactory.getLogger(TransformerClient.class);
  private final TransformerRequest transformerRequest;
  private static final Logger SERVER = LoggerFactory.getLogger("SERVER_OUT");

  public String execute() throws IOException {
    HttpURLConnection conn = getConnection();
    try {
      sendRequest(conn, transformerRequest.content());
      return readResponse(conn);
    } finally {
      closeConnection(conn);
    }
  }

  private HttpURLConnection getConnection() throws IOException {
    HttpURLConnection conn = (HttpURLConnection) new URL(transformerRequest.targetUrl()).openConnection();
    conn.setRequestMethod(transformerRequest.methodType());
    // Reads may wait up to 600,000 ms (ten minutes) for the transformer to answer, while opening
    // the connection gives up after 5 seconds.
    conn.setReadTimeout(600_000);
    conn.setConnectTimeout(5000);
    for (Map.Entry<String, String> header : transformerRequest.headers().entrySet()) {
      conn.setRequestProperty(header.getKey(), header.getValue());
    }
    conn.setDoOutput(true);
    return conn;
  }

  private void sendRequest(HttpURLConnection conn, byte[] content) {
    try (OutputStream out = conn.getOutputStream()) {
      out.write(content);
    } catch (Exception ex) {
      SERVER.error("Connection to Transformer Server failed", ex);
    }
  }

  private String readResponse(HttpURLConnection conn) throws IOException {
    // HttpURLConnection throws IOException from getInputStream for error status codes, and that
    // exception reaches the caller of execute.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
      StringBuilder response = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines are joined without separators, so a body of "a\nb" comes back as "ab".
        response.append(line);
      }
      return response.toString();
    }
  }

  private void closeConnection(HttpURLConnection conn) {
    conn.disconnect();
  }

  public TransformerClient(TransformerRequest transformerRequest) {
    this.transformerRequest = transformerRequest;
  }
}
