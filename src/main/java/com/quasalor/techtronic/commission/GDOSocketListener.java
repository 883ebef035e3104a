/*
 * Callbacks through which GDOSocket reports the socket opening, closing, numeric error codes and
 * each chunk read, as a response.
 */
package com.quasalor.techtronic.commission;

public interface GDOSocketListener {

    void onGDOSocketOpen( String status );

    void onGDOSocketClose( String status );

    void onGDOSocketError( int errorCode );

    void onGDOSocketMessage( GDOSocketResponse response );
}
