/*
 * Tests the manual proxy on a real request, with and without bypass for local hosts. Also checks
 * the host rules of Proxies.isProxyEnabledForHost and the settings read from the operating system.
 */
package com.calnolio.http.client;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.http.client._internal._proxy.Proxies;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class ProxyTest {

  @Test
  void requestGoesThroughManualProxy() throws Exception {
    AtomicInteger targetSeen = new AtomicInteger();
    AtomicInteger proxySeen = new AtomicInteger();
    HttpServer target = Servers.start(x -> {
      targetSeen.incrementAndGet();
      Servers.reply(x, 200, "target");
    });
    HttpServer proxy = Servers.proxy(null, proxySeen, null);
    try {
      Response response = Request.GET(Servers.uri(target, "/"))
          .proxy(ProxySettings.manual("127.0.0.1", proxy.getAddress().getPort(), null, null, false)).sendAndWait();
      assertEquals("target", response.bodyAsString(UTF_8));
      // One hop through the proxy, which then fetched the target once itself.
      assertEquals(1, proxySeen.get());
      assertEquals(1, targetSeen.get());
      // With local bypass, 127.0.0.1 is reached directly.
      Request.GET(Servers.uri(target, "/"))
          .proxy(ProxySettings.manual("127.0.0.1", proxy.getAddress().getPort(), null, null, true)).sendAndWait();
      // The proxy count stays at 1 while the target count rises, so the second request went
      // direct.
      assertEquals(1, proxySeen.get());
      assertEquals(2, targetSeen.get());
    } finally {
      proxy.stop(0);
      target.stop(0);
    }
  }

  @Test
  void hostRules() {
    // A dotless name such as intranet counts as local along with the loopback names.
    for (String local : new String[] {"localhost", "127.0.0.1", "[::1]", "intranet"}) {
      assertFalse(Proxies.isProxyEnabledForHost(local, true), local);
      assertTrue(Proxies.isProxyEnabledForHost(local, false), local);
    }
    assertTrue(Proxies.isProxyEnabledForHost("www.example.org", true));
    // The pattern's leading space is ignored and matching ignores case, so *.example.com excludes
    // a.Example.com from the proxy.
    assertFalse(Proxies.isProxyEnabledForHost("a.Example.com", false, "x.org", " *.example.com"));
    // The wildcard needs a subdomain: the bare example.com is not excluded.
    assertTrue(Proxies.isProxyEnabledForHost("example.com", false, "*.example.com"));
    // A name that merely contains example.com, without ending in it, is not excluded.
    assertTrue(Proxies.isProxyEnabledForHost("a.example.com.evil.org", false, "*.example.com"));
  }

  @Test
  void osProxyIsDisabledOffWindows() {
    OSProxySettings settings = OSProxySettings.read();
    assertFalse(settings.isEnabled);
    assertFalse(settings.isEnabledForHost("www.example.org"));
  }
}
