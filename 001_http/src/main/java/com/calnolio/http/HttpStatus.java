package com.calnolio.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * The status of an HTTP response. There is one instance per code, so statuses compare with
 * {@code ==}; a code without a name here still gets its instance from {@link #of(int)}.
 */
public final class HttpStatus {

  /**
   * byCode must stay declared above the constants: static fields initialize in textual order, and
   * each constant calls of(), which would find byCode still null.
   */
  private static final Map<Integer, HttpStatus> byCode = new ConcurrentHashMap<>();

  public static final HttpStatus SWITCHING_PROTOCOLS = of(101);
  public static final HttpStatus OK = of(200);
  public static final HttpStatus NO_CONTENT = of(204);
  public static final HttpStatus MOVED_PERMANENTLY = of(301);
  public static final HttpStatus MOVED_TEMPORARILY = of(302);
  public static final HttpStatus SEE_OTHER = of(303);
  public static final HttpStatus TEMPORARY_REDIRECT = of(307);
  public static final HttpStatus PERMANENT_REDIRECT = of(308);
  public static final HttpStatus UNAUTHORIZED = of(401);
  public static final HttpStatus NOT_FOUND = of(404);
  public static final HttpStatus PROXY_UNAUTHORIZED = of(407);
  public static final HttpStatus GONE = of(410);

  private final int code;

  private HttpStatus(int code) {
    this.code = code;
  }

  @NotNull
  public static HttpStatus of(int code) {
    // computeIfAbsent on a ConcurrentHashMap creates at most one instance per code, even under
    // concurrent calls, so == comparison holds for every code.
    return byCode.computeIfAbsent(code, HttpStatus::new);
  }

  public int code() {
    return code;
  }

  @Override
  public String toString() {
    return Integer.toString(code);
  }
}
