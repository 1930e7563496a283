package com.calnolio.http.example;

import com.calnolio.http.client.Request;
import com.calnolio.http.client.Response;

import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Sends a GET to the URL given on the command line and prints the status, the content type and
 * the body.
 */
public final class GetExample {

  public static void main(String[] args) throws Exception {
    // Needs the URL as first argument; the response is closed when the block ends, even if
    // printing throws.
    try (Response response = Request.GET(URI.create(args[0])).sendAndWait()) {
      System.out.println("Status: " + response.status().code());
      System.out.println("Content-Type: " + response.httpHeader().firstValue("Content-Type").orElse("(none)"));
      // The body is decoded as UTF-8 whatever charset Content-Type names.
      System.out.println(response.bodyAsString(StandardCharsets.UTF_8));
    }
  }
}
