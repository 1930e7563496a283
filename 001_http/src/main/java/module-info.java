/** Functionality to perform asynchronous HTTP and WebSocket calls to HTTP servers via a simple API. */
@SuppressWarnings("all")
module com.calnolio.http {

  requires org.jetbrains.annotations;
  // The static modifier makes lombok required at compile time only, not at run time.
  requires static lombok;
  requires org.apache.log4j;

  requires com.calnolio.base;
  requires com.calnolio.file;

  requires com.calnolio.osnative;
  requires com.sun.jna.platform;

  requires java.net.http;
  requires java.security.jgss;

  exports com.calnolio.http;
  exports com.calnolio.http.authentication;
  exports com.calnolio.http.duplex;

  exports com.calnolio.http.client;
  exports com.calnolio.http.client.configuration;
  exports com.calnolio.http.client.configuration.spi;
  // These qualified exports open the internal packages only to the com.calnolio.http_server
  // module.
  exports com.calnolio.http.client._internal to com.calnolio.http_server;
  exports com.calnolio.http.client._internal._authentication to com.calnolio.http_server;

  exports com.calnolio.http.websocket;
  exports com.calnolio.http.client._internal._websocket;

  // Lets ServiceLoader find HttpClientConfigService implementations from other modules.
  uses com.calnolio.http.client.configuration.spi.HttpClientConfigService;

  // Registers _ScottysAgent with ServiceLoader as this module's ScottysAgent implementation.
  provides com.calnolio.base.scotty.underthehood.ScottysAgent
      with com.calnolio.http.duplex._message._ScottysAgent;

}
