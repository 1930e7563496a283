/*
 * Builds and caches the one trust manager the HTTP client uses for TLS. getTrustManagers creates
 * it on first call: when the configured user key store path exists, a file-based manager is
 * combined with the platform manager, and otherwise only the platform manager is used. A combined
 * instance asks its managers in list order and accepts a chain as soon as one of them accepts it;
 * if all reject, the last rejection is thrown. The constructor flattens nested combined managers.
 * findPlatformTrustManager reads the cached instance to find the platform manager.
 */
package com.calnolio.http.client._internal._tls;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client.configuration.TlsConfiguration;
import com.calnolio.http.client.configuration.spi.HttpClientConfigService;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.net.ssl.X509TrustManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Trust manager that combines different underlying trust managers.
 * This availability of this class is completely hidden from the outside.
 */
final class CombinedTrustManager implements X509TrustManager {
  /**
   * Fetched once from the config service singleton when the class is initialized, and read by
   * createTrustManager.
   */
  @NotNull
  private static final TlsConfiguration tlsConfiguration = getConfigService().getTlsConfig();

  private static final Logger logger = LogManager.getLogger(CombinedTrustManager.class);

  /**
   * Null until the first getTrustManagers call and guarded by the class lock there; while it is
   * null, findPlatformTrustManager returns empty.
   */
  private static X509TrustManager instance;

  /** Select the trust manager used by the HTTP client. */
  @NotNull
  static synchronized X509TrustManager[] getTrustManagers() throws ClientException {
    // Only the first call builds the manager; every later call wraps the same instance in a new
    // one-element array.
    if (instance == null) {
      instance = createTrustManager();
    }
    return new X509TrustManager[]{ instance };
  }

  /** Create a new trust manager to be used by the HTTP client. */
  @NotNull
  private static X509TrustManager createTrustManager() throws ClientException {
    // A configured path counts only if it exists as a file or a directory; a missing path falls
    // back to the platform store without an error.
    var path = tlsConfiguration.getUserKeyStore()
        .filter(p -> p.isExistingFile() || p.isExistingDirectory());
    if (path.isPresent()) {
      logger.trace("key store file found; initializing combined trust store");
      var fileManager = new FileTrustManager(path.get());
      // The file store comes first and the platform store last, so the user store is tried first
      // and findPlatformTrustManager can find the platform manager in last position.
      return new CombinedTrustManager(fileManager, PlatformTrustManager.INSTANCE);
    } else {
      logger.trace("no key store file found; initializing system trust store only");
      return PlatformTrustManager.INSTANCE;
    }
  }

  /**
   * Flat and non-empty; its order is the order in which the check methods try the managers.
   */
  @NotNull
  private final RList<X509TrustManager> managers;

  /** Create new instance from list of {@code X509TrustManagers}. */
  CombinedTrustManager(@NotNull X509TrustManager @NotNull ... trustManagers) {
    // The check loops call next() before hasNext(), so they need at least one manager to try.
    if (trustManagers.length == 0) {
      throw new ShouldNeverHappenException("list of trust managers must never be empty!");
    }
    // Nested combined managers are replaced by their own lists: (A, Combined(B, C)) becomes [A, B,
    // C]. One level is enough because each nested list was already flattened when it was built.
    managers = IList.ofAll(ObjectIterable.of(trustManagers).flatMap(manager -> {
      if (manager instanceof CombinedTrustManager) {
        return ((CombinedTrustManager) manager).managers;
      }
      return ObjectIterable.of(manager);
    }));
  }

  /**
   * Try to find accessible platform trust manager.
   * This will return the last trust manager in the list if it is actually platform trust manager.
   */
  @NotNull
  static Optional<PlatformTrustManager> findPlatformTrustManager() {
    if (instance instanceof PlatformTrustManager) {
      return Optional.of((PlatformTrustManager) instance);
    }

    if (instance instanceof CombinedTrustManager) {
      var last = ((CombinedTrustManager) instance).managers.last();

      if (last instanceof PlatformTrustManager) {
        return Optional.of((PlatformTrustManager) last);
      }
    }

    return Optional.empty();
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    logger.trace("checking client certificate");

    // With [file, platform], a rejection by the file manager is swallowed and the platform manager
    // decides; only the last manager's exception reaches the caller.
    var iter = managers.iterator();

    while (true) {
      try {
        iter.next().checkClientTrusted(chain, authType);
        logger.trace("trusted");
        return;
      } catch (CertificateException ex) {
        if (!iter.hasNext()) {
          logger.trace("not trusted");
          throw ex;
        }
      }
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    logger.trace("checking server certificate");

    // Same first-success loop as for client chains; earlier rejections are dropped and only the
    // last one is thrown.
    var iter = managers.iterator();

    while (true) {
      try {
        iter.next().checkServerTrusted(chain, authType);
        logger.trace("trusted");
        return;
      } catch (CertificateException ex) {
        if (!iter.hasNext()) {
          logger.trace("not trusted");
          throw ex;
        }
      }
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Joins every manager's issuers in list order, keeping any duplicates.
    return managers.flatMap(manager -> ObjectIterable.of(manager.getAcceptedIssuers()))
        .toArray(X509Certificate.class);
  }

  @NotNull
  private static HttpClientConfigService getConfigService() {
    return HttpClientConfigService.INSTANCE;
  }
}
