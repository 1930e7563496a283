package com.calnolio.http;

import org.jetbrains.annotations.NotNull;

/**
 * Write access on top of the read-only header view; both methods return this so calls can be
 * chained.
 */
public interface WHttpHeader extends RHttpHeader {

  /**
   * Forces a HTTP header to have a certain value. All previously set values will be lost.
   *
   * @param key The HTTP header key
   * @param value The value for the HTTP header
   * @return this
   */
  @NotNull
  WHttpHeader force(@NotNull String key, @NotNull String value);

  /**
   * Appends a HTTP header value to all previously set values for this headers key, if there are any.
   *
   * @param key The HTTP header key
   * @param value The HTTP header value that should be appended to all other values
   * @return this
   */
  @NotNull
  WHttpHeader append(@NotNull String key, @NotNull String value);

}
