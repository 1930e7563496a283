/*
 * Immutable snapshot of a duplex connection's counters, built by
 * DuplexConnection.getConnectionState from values the web socket handler reads off its message
 * sender; later traffic does not change it, so call getConnectionState again for fresh numbers.
 */
package com.calnolio.http.duplex;

import org.jetbrains.annotations.Nullable;

public final class DuplexConnectionState {

    private final int pendingPackets;
    private final @Nullable String webSocketClassName;
    private final long transferredPackets;
    private final long packetConfirmationTimeout;

    DuplexConnectionState(int pendingPackets, @Nullable String webSocketClassName, long transferredPackets, long packetConfirmationTimeout) {
        this.pendingPackets = pendingPackets;
        this.webSocketClassName = webSocketClassName;
        this.transferredPackets = transferredPackets;
        this.packetConfirmationTimeout = packetConfirmationTimeout;
    }

    public int getPendingPackets() {
        return pendingPackets;
    }

    public @Nullable
    String getWebSocketClassName() {
        return webSocketClassName;
    }

    public long getTransferredPackets() {
        return transferredPackets;
    }

    public long getPacketConfirmationTimeout() {
        return packetConfirmationTimeout;
    }

    /**
     * Connected is inferred from the web socket class name alone: a null name reads as not
     * connected, whatever the packet counts say.
     */
    public boolean isConnected() {
        return webSocketClassName != null;
    }

    @Override
    public String toString() {
        // Multi-line, tab-indented text for debugging output.
        return "ConnectionState:" +
                "\n\tPending Packets          : " + pendingPackets +
                "\n\tWebSocketClass           : " + webSocketClassName +
                "\n\tIs connected             : " + isConnected() +
                "\n\ttransferredPackets       : " + transferredPackets +
                "\n\tpacketConfirmationTimeout: " + packetConfirmationTimeout;
    }

}
