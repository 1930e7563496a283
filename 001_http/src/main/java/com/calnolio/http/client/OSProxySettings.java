package com.calnolio.http.client;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.http.client._internal._proxy.Proxies;
import com.calnolio.http.client._internal._proxy._windows.WindowsProxySettingsReader;

import org.jetbrains.annotations.NotNull;

/**
 * Provides the proxy settings configured in the operating system.
 * Currently, it supports only Windows.
 */
public final class OSProxySettings {

  public final boolean isEnabled;
  public final boolean useProxyForLocalHost;

  public final String host;
  public final int port;

  public final RList<String> noProxyHosts;

  /**
   * Convenience method. See {@link #read(String)}, reads the settings for http.
   */
  @NotNull
  public static OSProxySettings read() {
    return read("http");
  }

  /**
   * Returns proxy settings for a certain protocol (e.g. http or https). Returns disabled settings if the operating
   * system is not supported.
   *
   * @param protocol the protocol to read the settings for.
   */
  @NotNull
  public static OSProxySettings read(@NotNull String protocol) {
    if (isSupported()) {
      return readWindowsSettings(protocol);
    } else {
      return DISABLED;
    }
  }

  /**
   * Shared result for unsupported systems: host null, port -1, no exceptions list. Callers must
   * check isEnabled before using host or port.
   */
  private static final OSProxySettings DISABLED = new OSProxySettings(false, false, null, -1, IList.of());

  public OSProxySettings(boolean isEnabled,
                         boolean useProxyForLocalHost,
                         String host,
                         int port,
                         RList<String> noProxyHosts
  ) {
    this.isEnabled = isEnabled;
    this.useProxyForLocalHost = useProxyForLocalHost;
    this.host = host;
    this.port = port;
    // Stores its own copy, so later changes to the caller's list do not affect these settings.
    this.noProxyHosts = IList.ofAll(noProxyHosts);
  }

  public static boolean isSupported() {
    return OperatingSystem.get() == OperatingSystem.WINDOWS;
  }

  /**
   * Returns true, if the configured proxy should be used for the target HTTP host.
   *
   * @param targetHost a host name, domain or IP supported by the OS
   */
  public boolean isEnabledForHost(@NotNull String targetHost) {
    // Disabled settings always answer false without consulting the host rules. A value of false
    // for useProxyForLocalHost is passed on inverted, as the flag for bypassing local hosts.
    return isEnabled && Proxies.isProxyEnabledForHost(targetHost,
            !useProxyForLocalHost,
            noProxyHosts.toArray(String.class)
    );
  }

  @NotNull
  private static OSProxySettings readWindowsSettings(@NotNull String protocol) {
    // Checked again here so that calling this directly on another OS fails loudly instead of
    // reading the wrong settings.
    if (OperatingSystem.get() == OperatingSystem.WINDOWS) {
      return new WindowsProxySettingsReader().readProxySettings(protocol);
    }
    throw new IllegalStateException("OS not supported!");
  }

}
