/*
 * Reads the current user's proxy settings from the Windows registry and turns them into an
 * OSProxySettings for one protocol. The three raw registry values are read once, when the object
 * is built. readProxySettings then checks the enable flag and picks a host and port from the
 * server string. Only if a host was found does it collect the bypass entries. The parsing steps
 * write into the instance fields, which are then passed to the result.
 */
package com.calnolio.http.client._internal._proxy._windows;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.http.client.OSProxySettings;
import com.calnolio.http.client._internal._proxy.Proxies;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

public final class WindowsProxySettingsReader {
  private static final String INTERNET_SETTINGS_KEY =
      "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
  private static final String PROXY_SERVER_VALUE = "ProxyServer";
  private static final String PROXY_ENABLE_VALUE = "ProxyEnable";
  private static final String PROXY_OVERRIDE_VALUE = "ProxyOverride";

  /**
   * registryGetValue returns an Object whose type follows the registry value type, so each later
   * use checks the type with instanceof first.
   */
  private final Object rawProxyServer = Advapi32Util.registryGetValue(
      WinReg.HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, PROXY_SERVER_VALUE);
  private final Object rawProxyEnable = Advapi32Util.registryGetValue(
      WinReg.HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, PROXY_ENABLE_VALUE);
  private final Object rawProxyOverride = Advapi32Util.registryGetValue(
      WinReg.HKEY_CURRENT_USER, INTERNET_SETTINGS_KEY, PROXY_OVERRIDE_VALUE);

  /**
   * Stays true unless the override list contains the "<local>" entry.
   */
  private boolean proxyForLocal = true;
  private String host = null;
  /**
   * Stays -1 until a server entry for the protocol is found.
   */
  private int port = -1;
  private final WList<String> bypassList = WList.of();

  @NotNull
  public OSProxySettings readProxySettings(@NotNull String protocol) {
    assert OperatingSystem.get() == OperatingSystem.WINDOWS;

    if (isProxyEnabled()) {
      parseProxyServer(protocol);
      if (host != null) {
        parseBypassList();
        return new OSProxySettings(true, proxyForLocal, host, port, bypassList);
      }
    }

    // Reached when the flag is missing, non-numeric or zero, or when no server entry fits the
    // protocol.
    return new OSProxySettings(false, false, null, 0, IList.of());
  }

  private boolean isProxyEnabled() {
    return rawProxyEnable instanceof Number && ((Number) rawProxyEnable).intValue() != 0;
  }

  private void parseProxyServer(@NotNull String protocol) {
    if (rawProxyServer instanceof String) {
      // Entries are separated by semicolons, either per scheme, as in "http=a:8080;https=b:8443",
      // or as a single entry without a scheme.
      String[] proxySetting = ((String) rawProxyServer).split(";");
      for (String setting : proxySetting) {
        setting = setting.trim();
        Matcher matcher = Proxies.PROXY_HOST_PATTERN.matcher(setting);
        if (matcher.matches()) {
          String scheme = matcher.group(1);
          // An entry without a scheme fits every protocol. For "ftp=a:21;b:3128" and protocol
          // http, the first entry is skipped and b is used.
          if (scheme == null || protocol.equalsIgnoreCase(scheme)) {
            host = matcher.group(3);

            String rawPort = matcher.group(4);
            if (rawPort != null) {
              // Group 4 includes one leading separator character, which substring(1) drops before
              // parsing.
              port = Integer.parseInt(rawPort.substring(1));
            } else {
              // Without a port, https gets 443 and every other protocol gets 80.
              port = protocol.equalsIgnoreCase("https") ? 443 : 80;
            }

            return; // first matching entry is used
          }
        }
      }
    }
  }

  private void parseBypassList() {
    if (rawProxyOverride instanceof String) {
      String[] hostPatterns = ((String) rawProxyOverride).split(";");
      for (String hostPattern : hostPatterns) {
        hostPattern = hostPattern.trim();
        // This marker sets the flag instead of going into the host list.
        if (hostPattern.equals("<local>")) {
          proxyForLocal = false;
        } else {
          bypassList.inject(hostPattern);
        }
      }
    }
  }
}
