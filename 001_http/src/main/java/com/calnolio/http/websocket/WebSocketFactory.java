/*
 * Supplies the receiving handler for a connection; a lambda or constructor reference fits.
 */
package com.calnolio.http.websocket;

@FunctionalInterface
public interface WebSocketFactory {

    RWebSocket createWebSocket();

}
