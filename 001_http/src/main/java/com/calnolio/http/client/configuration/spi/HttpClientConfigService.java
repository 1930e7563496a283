/*
 * Supplies TLS and proxy settings through exactly one implementation found by ServiceLoader on
 * this interface's class loader.
 */
package com.calnolio.http.client.configuration.spi;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.http.client.configuration.TlsConfiguration;

import java.util.ServiceLoader;

import org.jetbrains.annotations.NotNull;

public interface HttpClientConfigService {

	@NotNull TlsConfiguration getTlsConfig();

	@NotNull ProxySettings getSwManagerProxySettings();

	/**
	 * Loaded once, when the interface is initialized; if load throws, first access fails with
	 * ExceptionInInitializerError.
	 */
	HttpClientConfigService INSTANCE = load();

	private static HttpClientConfigService load() {
		HttpClientConfigService result = null;
		for (HttpClientConfigService s : ServiceLoader.load(HttpClientConfigService.class, HttpClientConfigService.class.getClassLoader())) {
			// A second provider aborts loading, so duplicates are never silently ignored.
			if (result != null) {
				throw new IllegalStateException(
						"Multiple implementations of " + HttpClientConfigService.class.getCanonicalName() + " provided!");
			}
			result = s;
		}
		if (result == null) {
			throw new IllegalStateException(
					"No implementation of " + HttpClientConfigService.class.getCanonicalName() + " provided!");
		} else {
			return result;
		}
	}
}
