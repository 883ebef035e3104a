/*
 * Runs a TCP connection to the device during setup on an AsyncTask. doInBackground connects, tells
 * the listener the socket is open, then reads until the peer closes, publishing each chunk. Each
 * chunk reaches onProgressUpdate on the UI thread and goes to the listener as a GDOSocketResponse
 * tagged with the current ResponseType. The send methods share the output stream opened by
 * doInBackground, write on a fresh thread each, and return false until connect has succeeded.
 */
package com.quasalor.techtronic.commission;

import android.os.AsyncTask;
import android.util.Log;

import com.talmedor.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class GDOSocket extends AsyncTask<Void, byte[], Boolean> {

    private final String TAG = GDOSocket.class.getSimpleName();
    /**
     * The largest chunk read at once. A message longer than 4096 bytes, or one split by the
     * network, reaches the listener as several responses.
     */
    private static final int BUFFER_LENGTH = 4 * 1024;

    /**
     * Used only as the connect timeout, not as a read timeout, so reads block until data arrives,
     * the stream ends or the socket is closed.
     */
    private static final int SOCKET_TIMEOUT = 5 * 1000;

    public static final String WRITE_COMMAND_EXCEPTION = "Write Command Exception";

    // exception handling
    public static final int
            TIMEOUT_EXCEPTION   = 1001,
            RUNTIME_EXCEPTION   = 1000;

    /**
     * GDOSocketResponse receives the ordinal of this enum, so JSON is 0 and HTTP is 1. Reordering
     * the constants changes those values.
     */
    public enum ResponseType {

        JSON,
        HTTP
    }

    private GDOSocketListener socketListener;
    private Socket mSocket;
    private InputStream mSocketInputStream;
    private OutputStream mSocketOutputStream;
    private ResponseType responseType = ResponseType.JSON;


    public GDOSocket( GDOSocketListener listener ) {
        socketListener = listener;
    }

    public void setResponseType( ResponseType responseType ) {

        this.responseType = responseType;
    }

    @Override
    protected void onPreExecute() {
        Log.i( TAG, "onPreExecute" );
    }

    /**
     * Opens the socket and publishes everything read from it.
     * Returns true only when the connection ended by an unexpected exception.
     */
    @Override
    protected Boolean doInBackground( Void... params ) {

        try {

            Log.i( TAG, "Attempt open socket." );

            // The system property gdo.setup.host overrides the host; otherwise a fixed default
            // host is used, always with a fixed port.
            InetSocketAddress socketAddress = new InetSocketAddress( System.getProperty("gdo.setup.host", "192.168.2.1"), 3030 );

            mSocket = new Socket();

            // A connect that takes longer than five seconds throws SocketTimeoutException, which
            // is reported as TIMEOUT_EXCEPTION.
            mSocket.connect( socketAddress, SOCKET_TIMEOUT );

            if ( mSocket.isConnected() ) {

                Log.i( TAG, "Socket is connected." );

                // onGDOSocketOpen below is called on this background thread, not on the UI thread.
                mSocketInputStream = mSocket.getInputStream();
                mSocketOutputStream = mSocket.getOutputStream();

                /*
                    inform parent listener that the socket is open...
                 */
                socketListener.onGDOSocketOpen( "Opened" );

                byte[] buffer = new byte[ BUFFER_LENGTH ];
                int read = mSocketInputStream.read( buffer, 0, buffer.length );

                // read returns -1 only when the device closes its side. Closing the socket through
                // closeSocket instead makes the blocked read throw, which takes the
                // RUNTIME_EXCEPTION path.
                while ( read != -1 ) {

                    // create a temporary array (intermediary) to store the actual read data with the size of the bytes read
                    byte[] tempData = new byte[ read ];

                    // copy data from main buffer to our the temporary array (intermediary) up to the last byte that was read to the main buffer...
                    System.arraycopy( buffer, 0, tempData, 0, read );

                    // A fresh copy is published because publishProgress delivers it later on the
                    // UI thread, while the next read reuses buffer and would overwrite bytes not
                    // yet handled.
                    publishProgress( tempData );

                    //reset our file reader variable
                    read = mSocketInputStream.read( buffer, 0, buffer.length );
                }
            }


        } catch ( SocketTimeoutException e ) {

            if ( socketListener != null )
                socketListener.onGDOSocketError( TIMEOUT_EXCEPTION );

        } catch ( Exception e ) {

            if ( Constants.DEBUG ) {
                e.printStackTrace();
            }

            if ( socketListener != null )
                socketListener.onGDOSocketError( RUNTIME_EXCEPTION );
            // Only this path returns true. A timeout falls through to return false, so
            // onPostExecute then reports it again as a close.
            return true;

        } finally {

            // Runs on every exit. If connect failed, the streams are still null, so the first
            // close throws and the close callback from this block is skipped.
            try {

                mSocketInputStream.close();
                mSocketOutputStream.close();
                mSocket.close();

                if ( socketListener != null )
                    socketListener.onGDOSocketClose( "doInBackground" );

            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        return false;
    }

    @Override
    protected void onProgressUpdate( byte[]... values ) {

        Log.i( TAG, "onProgressUpdate..." );

        if ( values.length > 0 ) {

            try {

                // new String decodes the bytes with the platform default charset.
                GDOSocketResponse response = new GDOSocketResponse( new String( values[ 0 ] ), responseType.ordinal());

                socketListener.onGDOSocketMessage( response );

            }catch ( Exception e ) {

                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancelled() {
        Log.i( TAG, "onCancelled." );
    }

    /**
     * Called on the UI thread with the result of doInBackground, and reports nothing once the
     * listener has been removed. On a normal end the listener gets onGDOSocketClose twice: once
     * from the finally block and once here.
     */
    @Override
    protected void onPostExecute( Boolean byException ) {

        if ( socketListener == null ) {
            return;
        }

        if ( byException ) {

            socketListener.onGDOSocketError( RUNTIME_EXCEPTION );
        }
        else {

            socketListener.onGDOSocketClose( "onPostExecute" );
        }
    }

    /**
     * Closes the streams and socket from the caller's thread and reports a close. If
     * doInBackground is still reading, that read then fails, and further error and close callbacks
     * follow unless removeListener was called first.
     */
    public void closeSocket() {

        try {
            if ( mSocketInputStream != null ) {
                mSocketInputStream.close();
            }
            if ( mSocketOutputStream != null ) {
                mSocketOutputStream.close();
            }
            if ( mSocket != null ) {
                mSocket.close();
            }
            if ( socketListener != null ) {
                socketListener.onGDOSocketClose( "CloseSocket" );
            }

        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public void removeListener() {

        socketListener = null;
    }

    /**
     * Returns true as soon as the writer thread starts, not when the write completes. A failed
     * write is reported later through onGDOSocketError with the caller's error code.
     * Socket.isConnected stays true after close, so a closed socket shows up as that failed write.
     */
    public boolean send( final String command, final int error ) {

        if ( mSocket == null ) {

            Log.i( TAG, "Socket is null." );
            return false;
        }

        if ( mSocket.isConnected() ) {

            Thread thread = new Thread( new Runnable() {
                @Override
                public void run() {

                    try {

                        Log.i( TAG, "Send Socket Command: " + command );
                        // getBytes encodes with the platform default charset.
                        mSocketOutputStream.write( command.getBytes() );

                    } catch ( Exception e ) {

                        // inform the parent listener that an error occurred when using the output stream
                        e.printStackTrace();
                        socketListener.onGDOSocketError( error );

                        if ( Constants.DEBUG ) {
                            Log.i( TAG, "SendDataToNetwork: Message send failed. Caught an exception" );
                        }
                    }
                }
            } );

            thread.start();

            return true;
        }
        else   {

            if( Constants.DEBUG ) {
                Log.i( TAG, "SendDataToNetwork: Cannot send message. Socket is closed" );
            }
        }

        return false;
    }

    /**
     * Works like the String form, but writes the raw bytes unchanged.
     */
    public boolean send( final byte[] bytes, final int error ) {

        if ( mSocket == null ) {

            Log.i( TAG, "Socket is null." );
            return false;
        }

        if ( mSocket.isConnected() ) {

            Thread thread = new Thread( new Runnable() {
                @Override
                public void run() {

                    try {

                        Log.i( TAG, "Send Bytes- Size: " + bytes.length );
                        mSocketOutputStream.write( bytes );

                    } catch ( Exception e ) {

                        // inform the parent listener that an error occurred when using the output stream
                        e.printStackTrace();
                        socketListener.onGDOSocketError( error );

                        if ( Constants.DEBUG ) {
                            Log.i( TAG, "SendDataToNetwork: Message send failed. Caught an exception" );
                        }
                    }
                }
            } );

            thread.start();

            return true;
        }
        else   {

            if( Constants.DEBUG ) {
                Log.i( TAG, "SendDataToNetwork: Cannot send message. Socket is closed" );
            }
        }

        return false;
    }
}
