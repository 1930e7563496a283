package com.calnolio.http.authentication;

import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.crypto.Password;
import com.calnolio.http.HttpMethod;
import com.calnolio.http.RHttpHeader;
import com.calnolio.http.client.ClientException;
import com.calnolio.http.client._internal._authentication.BasicAuthenticator;
import com.calnolio.http.client._internal._authentication.DigestAuthenticator;

import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Answers a server's authentication challenge by supplying headers and, optionally, query
 * parameters for the next request.
 */
public interface ServerAuthenticator {

  /**
   * Creates an authenticator for Basic Authentication.
   *
   * @param prompt That must be sent by the remote WWW-Authenticate header in order to be applied.
   * @param username to be sent to the remote server.
   * @param password to be sent to the remote server in an unsecured fashion. It should be protected by using
   *                 an encrypted connection (i.e. https).
   * @return new configured BASIC authenticator
   */
  @NotNull
  static ServerAuthenticator Basic(@Nullable String prompt, @NotNull String username, @NotNull Password password) {
    // The same prompt goes to both the authenticator and its password source, so credentials are
    // only released for a challenge whose prompt matches. A null prompt matches only a null
    // requesting prompt.
    return new BasicAuthenticator(prompt, new PromptPasswordAuthenticator(prompt, username, password), false);
  }

  /**
   * Creates an authenticator for Digest Authentication.
   *
   * @param prompt Same as in {@link #Basic(String, String, Password)}
   * @param username Same as in {@link #Basic(String, String, Password)}
   * @param password Same as in {@link #Basic(String, String, Password)}. In contrast to Basic Authentication,
   *                 Digest Authentication does not send the password in a quasi unencrypted fashion to the server.
   * @return new configured DIGEST authenticator
   */
  @NotNull
  static ServerAuthenticator Digest(@Nullable String prompt, @NotNull String username, @NotNull Password password) {
    // Built like Basic; only the authenticator class differs, which changes how the credentials
    // are encoded into the header.
    return new DigestAuthenticator(prompt, new PromptPasswordAuthenticator(prompt, username, password), false);
  }




  /**
   * Updates the state of the authenticator object based on the given WWW-Authenticate header values sent by the server.
   *
   * @param wwwAuthHeader that is typically sent by the server for an HTTP request.
   * @return true, if the authenticator was able to authenticate successfully. Note: It does not test, yet,
   *         if the authentication is valid.
   * @throws ClientException if an error occurs while starting the authentication process.
   */
  boolean startAuthentication(@NotNull RHttpHeader wwwAuthHeader) throws ClientException;

  /**
   * Creates HTTP Authorization header values that should be sent with the next HTTP request.
   * {@link #startAuthentication(RHttpHeader)} must return true at least once before this is called, else this
   * will always return an empty map.
   */
  @NotNull
  RMap<String, RList<String>> getAuthHeaders(@NotNull HttpMethod httpMethod, @NotNull URI uri) throws ClientException;

  /**
   * Gets query parameters to be attached to the next HTTP request, that authenticate the HTTP request accordingly.
   */
  @NotNull
  default RMap<String, RList<String>> getAuthQueryParameters(@NotNull HttpMethod httpMethod, @NotNull URI uri)
      throws ClientException {
    // Header-based schemes add no query parameters, so the default is an empty map.
    return IMap.of();
  }
}
