/* Stand-in for com.calnolio.base (not available): how to reach the network through a proxy. */
package com.calnolio.base.misc;

import com.calnolio.base.crypto.Password;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable proxy settings: no proxy, the operating system's proxy, or a proxy given by host and port,
 * each optionally with credentials. Equal settings have equal fields; toString never shows the password.
 */
public final class ProxySettings {

  /** Where the proxy comes from. */
  public enum Mode {
    /** Connect directly. */
    NONE,
    /** Use the proxy configured in the operating system. */
    SYSTEM,
    /** Use the given host and port. */
    MANUAL
  }

  /** A user name for proxy authentication. */
  public static final class UserName {

    @NotNull
    public final String value;

    private UserName(@NotNull String value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
      return this == obj || (obj instanceof UserName other && value.equals(other.value));
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /** Direct connections, without proxy. */
  public static final ProxySettings NO_PROXY = new ProxySettings(Mode.NONE, null, -1, null, null, false);

  @NotNull
  public final Mode mode;
  /** The proxy host; null unless the mode is MANUAL. */
  @Nullable
  public final String host;
  /** The proxy port; zero or less means the scheme's default port. -1 unless the mode is MANUAL. */
  public final int port;
  @Nullable
  public final UserName userName;
  @Nullable
  public final Password password;
  /** Whether local addresses are reached directly, bypassing the proxy (MANUAL only). */
  public final boolean bypassLocal;

  private ProxySettings(@NotNull Mode mode, @Nullable String host, int port, @Nullable String userName,
      @Nullable Password password, boolean bypassLocal) {
    this.mode = mode;
    this.host = host;
    this.port = port;
    this.userName = userName == null ? null : new UserName(userName);
    this.password = password;
    this.bypassLocal = bypassLocal;
  }

  /** The operating system's proxy, with optional credentials. */
  @NotNull
  public static ProxySettings system(@Nullable String userName, @Nullable Password password) {
    return new ProxySettings(Mode.SYSTEM, null, -1, userName, password, false);
  }

  /** The proxy at the given host and port, with optional credentials. */
  @NotNull
  public static ProxySettings manual(@NotNull String host, int port, @Nullable String userName,
      @Nullable Password password, boolean bypassLocal) {
    return new ProxySettings(Mode.MANUAL, Objects.requireNonNull(host, "host"), port, userName, password, bypassLocal);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    return obj instanceof ProxySettings other
        && mode == other.mode
        && Objects.equals(host, other.host)
        && port == other.port
        && Objects.equals(userName, other.userName)
        && Objects.equals(password, other.password)
        && bypassLocal == other.bypassLocal;
  }

  @Override
  public int hashCode() {
    return Objects.hash(mode, host, port, userName, password, bypassLocal);
  }

  @Override
  public String toString() {
    return "ProxySettings{mode=" + mode
        + ", host=" + host
        + ", port=" + port
        + ", userName=" + userName
        + ", password=" + (password == null ? "none" : "hidden")
        + ", bypassLocal=" + bypassLocal
        + '}';
  }
}
