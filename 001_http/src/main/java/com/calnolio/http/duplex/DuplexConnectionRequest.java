/*
 * Supplies the id under which the server registry shares one connection.
 */
package com.calnolio.http.duplex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface DuplexConnectionRequest {

    @NotNull
    String getConnectionID();

}
