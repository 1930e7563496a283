/**
 * Declares the HTTP module: its public client, authentication, duplex and websocket packages, two
 * internal packages exported only to the server module, a service-loader lookup for client
 * configuration services, and an agent implementation it supplies.
 */
module com.calnolio.http {
	requires java.net.http;

	requires java.security.jgss;
	requires transitive org.jetbrains.annotations;
	requires log4j;
	requires com.sun.jna.platform;
	requires com.calnolio.base;
	requires com.calnolio.file;
	requires com.calnolio.osnative;

	exports com.calnolio.http;
	exports com.calnolio.http.authentication;
	exports com.calnolio.http.duplex;
	exports com.calnolio.http.client;
	exports com.calnolio.http.client.configuration;
	exports com.calnolio.http.client.configuration.spi;
	exports com.calnolio.http.websocket;

	exports com.calnolio.http.client._internal to com.calnolio.http_server;
	exports com.calnolio.http.client._internal._authentication to com.calnolio.http_server;
	exports com.calnolio.http.client._internal._websocket;

	uses com.calnolio.http.client.configuration.spi.HttpClientConfigService;

	provides com.calnolio.base.scotty.underthehood.ScottysAgent with
			com.calnolio.http.duplex._message._ScottysAgent;
}
