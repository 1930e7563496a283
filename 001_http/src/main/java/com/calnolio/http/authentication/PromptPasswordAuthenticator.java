/*
 * Supplies a fixed username and password to java.net authentication, but only when the requesting
 * prompt equals the configured one; a null configured prompt matches only a null requesting
 * prompt.
 */
package com.calnolio.http.authentication;

import com.calnolio.base.crypto.ClearableCharArray;
import com.calnolio.base.crypto.Password;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Objects;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides username and password for authentication if the requesting prompt equals the configured prompt.
 * Else it returns null.
 */
final class PromptPasswordAuthenticator extends Authenticator {

  @NotNull private final String username;
  @NotNull private final Password password;
  @Nullable private final String prompt;

  PromptPasswordAuthenticator(@Nullable String prompt, @NotNull String username, @NotNull Password password) {
    this.username = username;
    this.password = password;
    this.prompt = prompt;
  }

  @Override
  @SneakyThrows
  protected PasswordAuthentication getPasswordAuthentication() {
    if (Objects.equals(getRequestingPrompt(), prompt)) {
      // The plain-text chars are closed as soon as PasswordAuthentication is built; that
      // constructor clones the array, so the returned credentials remain usable.
      try (final ClearableCharArray passwordClear = password.toPlainText()) {
        return new PasswordAuthentication(username, passwordClear.array());
      }
    } else {
      // Null tells the Authenticator that no credentials are offered for this prompt.
      return null;
    }
  }
}
