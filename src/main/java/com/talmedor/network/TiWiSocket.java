/*
 * Contract for a socket connection that SocketListener observers are added to and removed from,
 * with connect, close, send and ping-rate control.
 */
package com.talmedor.network;

import java.io.IOException;

public interface TiWiSocket {
    boolean addListener(SocketListener listener);
    boolean removeListener(SocketListener listener);
    void connect(int requestCode);
    void close();
    void setPingFast(boolean ping);
    void sendMessage(String message) throws IOException;
    boolean isSocketOpen();

    /**
     * Each command constant keeps a fixed name string in commandString, a package-private field
     * readable only within this package.
     */
    public static enum TiWiSocketCommand {
        UPDATE("ClientUpdateRegistration"),
        UNREGISTER("UnregisterForClientUpdates"),
        CLEAR("ClearClientRegistrations");

        String commandString;
        TiWiSocketCommand(String commandString) { this.commandString = commandString; }
    }

    /**
     * Each event constant pairs with its own fixed name string in eventString, stored and scoped
     * the same way as commandString.
     */
    public static enum TiWiSocketEvent {
        ATTRIBUTE_UPDATE("ClientAttributeUpdate"),
        LAST_SEEN("ClientLastSeen"),
        ACTION("ClientAction"),
        REFRESH("ClientRefresh"),
        DEBUG("ClientDebugNotification"),
        ALERT("AlertClient"),
        NOTIFICATION("NewNotification");

        String eventString;
        TiWiSocketEvent(String eventString) { this.eventString = eventString; }
    }

}
