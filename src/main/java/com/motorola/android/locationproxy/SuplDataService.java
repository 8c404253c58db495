/*
 * Bridges socket requests that arrive as Handler messages from an ISuplCommands proxy to one TCP
 * server connection, and reports outcomes and received bytes back to that proxy. handleMessage
 * dispatches on msg.what: it opens a non-blocking SocketChannel, sends data, closes, upgrades the
 * open connection to TLS, or passes an HTTP post to SuplHttpPost. Once a connection is open, a
 * worker thread reads from the server and forwards each chunk through forwardSocketData. In plain
 * mode that worker runs a selector loop; after the upgrade it reads a blocking SSLSocket stream.
 * The handler thread and the worker share the channel, selector, SSL socket and mode flags, and
 * both may call close().
 */
package com.motorola.android.locationproxy;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Holds one connection and one worker thread reference at a time; requests are served on the
 * thread of this Handler's Looper.
 */
public class SuplDataService extends Handler
{
    /**
     * Shared by the connect wait in openPlainTextConnection and by PlainTextWorkerThread's read
     * loop; close() closes it without clearing the reference, so later code tests isOpen() before
     * reuse.
     */
    private Selector mSelector = null;
    private SocketChannel mSocketChannel = null;
    private String mHost = null;
    /**
     * Stored as a signed short and masked with 0xffff wherever it is used, so a port of 50000,
     * held as -15536, is passed on as 50000.
     */
    private short mPort = -1;
    /**
     * Either a PlainTextWorkerThread or, after a TLS upgrade, an SslWorkerThread; its Thread.State
     * decides how an open request is answered.
     */
    private Thread mWorkerThread = null;
    private SSLContext mSslContext = null;
    private SSLSocket mSslSocket = null;            // the SSLSocket to talk with server
    private DataHandler mDataHandler = new DataHandler();
    /**
     * Chooses the path a send request writes through; set only after a successful upgrade and
     * cleared by close().
     */
    private boolean mIsTlsMode = false;
    private ISuplCommands mShimProxy = null;
    /**
     * True only while a close request runs, so the SSL worker's exception handler, woken by
     * close(), skips its own cleanup and -1 notification.
     */
    private boolean mIsClosing = false;

    public SuplDataService(ISuplCommands shimProxy)
    {
        mShimProxy = shimProxy;
        // Hands this handler to the proxy with the value 143; handleMessage then expects each
        // message's obj to be an AsyncResult whose result is an Object[].
        shimProxy.registerForSuplRequest(this, 143, null);
    }

    /**
     * Reads each request's fields by position from the Object[]; open, send, close and TLS
     * requests are answered through the matching proxy call, 0 meaning success, while unknown
     * codes are only logged.
     */
    public void handleMessage(Message msg)
    {
        Log.d("SUPLJ", "Message Received:" + msg.what);
        switch (msg.what) {
            case 1: {
                final Object[] objArray = msg2ObjArray(msg);
                int cmdId = (Integer) objArray[0];
                int linkId = (Integer) objArray[1];
                int addressType = (Integer) objArray[4];
                // Address type 0 takes an IPv4 address packed in the int at objArray[2]; any other
                // type takes a host name from the bytes at objArray[5], decoded with the default
                // charset.
                mHost = (addressType == 0) ?
                    intToIp((Integer) objArray[2]) : new String((byte[]) objArray[5]);
                mPort = (Short) objArray[3];
                Log.d("SUPLJ", "CmdId:" + cmdId + " addressType:" + addressType
                        + " mHost:" + mHost + " mPort:" + (mPort & 0xffff));
                try {
                    // A channel that is still open and connected is reused; otherwise
                    // openPlainTextConnection runs, and its IOException lands in the catch below
                    // as -1.
                    if (mSocketChannel == null || !mSocketChannel.isOpen()
                            || !mSocketChannel.isConnected()) {
                        openPlainTextConnection(mHost, mPort & 0xffff);       
                    } else {
                        Log.w("SUPLJ", "Oops! Already connected.");
                    }
                    if (mWorkerThread == null) {
                        mWorkerThread = new Thread(new PlainTextWorkerThread());
                    }
                    // A Thread can't be restarted, so TERMINATED, for example after the peer
                    // closed, gets a fresh worker. Any other state than NEW or TERMINATED means
                    // the worker is still alive, and the request is answered with -1 even if the
                    // channel is usable.
                    switch (mWorkerThread.getState()) {
                    case NEW:
                        /*
                         * When a new Service is created, we should
                         * go into this case.
                         */
                        mWorkerThread.start();
                        // Success is reported as soon as the worker is started, before it has
                        // registered for reads.
                        mShimProxy.sendOpenSocketResult(
                                cmdId, linkId, 0);
                        break;
                    case TERMINATED:
                        /*
                         * When the ConnectionService is terminated, we should create
                         * a new WorkerThread.
                         */
                        mWorkerThread = new Thread(new PlainTextWorkerThread());
                        mWorkerThread.start();
                        mShimProxy.sendOpenSocketResult(
                                cmdId, linkId, 0);
                        break;
                    default:
                        /*
                         * See javadoc of java.lang.Thread.getState().
                         */
                        mShimProxy.sendOpenSocketResult(
                                cmdId, linkId, -1);
                    }
                } catch (IOException ioe) {
                    Log.w("SUPLJ", "IOException ", ioe);
                    mShimProxy.sendOpenSocketResult(
                            cmdId, linkId, -1);
                }
                break;
            }
            case 2: {
                final Object[] objArray      = msg2ObjArray(msg);
                final int cmdId              = (Integer) objArray[0];
                final int  linkId            = (Integer) objArray[1];
                final byte[] dataToServer    = (byte[]) objArray[2];
                      
                // Only the connection is checked here; mIsTlsMode then picks the SSL stream or the
                // raw channel, and any exception from either becomes -1.
                if (mSocketChannel == null || !mSocketChannel.isConnected()) {
                    Log.w("SUPLJ", "Connection not established!");
                    mShimProxy.sendSocketDataResult(
                            cmdId, linkId, -1);
                } else {
                    try {
                        if (mIsTlsMode) {
                            Log.d("SUPLJ", "Sending encrypted data to server...");
                            mSslSocket.getOutputStream().write(dataToServer);
                            mShimProxy.sendSocketDataResult(
                                cmdId, linkId, 0);
                        } else {
                            Log.d("SUPLJ", "Sending plain text to server...");
                            mDataHandler.sendData(dataToServer);
                            mShimProxy.sendSocketDataResult(
                                cmdId, linkId, 0);
                        }
                    } catch (Exception ex) { 
                        Log.w("SUPLJ", "Error sending data to server:", ex);                       
                        mShimProxy.sendSocketDataResult(
                            cmdId, linkId, -1);
                    }   
                }
                break;
            }
            case 4: {
                final Object[] objArray = msg2ObjArray(msg);
                int cmdId = (Integer) objArray[0];
                int linkId = (Integer) objArray[1];
                // Set before close() so the worker, whose blocked call close() ends, treats its
                // failure as expected.
                mIsClosing = true;
                // close() nulls mWorkerThread, so the reference is kept here to join on; the
                // result, always 0, is sent only after the worker has finished.
                final Thread tmpThread = mWorkerThread;
                close(); 
                if (tmpThread != null) {
                    try {
                        //We should wait until the thread die
                        tmpThread.join();
                    }
                    catch (InterruptedException ex) {
                        Log.w("SUPLJ", "InterruptedException:", ex);
                    }
                }

                mShimProxy.sendCloseSocketResult(
                        cmdId, linkId, 0);
                mIsClosing = false;
                break;
            }
            case 128: {
                final Object[] objArray  = msg2ObjArray(msg);
                final int cmdId          = (Integer) objArray[0];
                // The three strings are decoded with the platform default charset; nothing is sent
                // to the proxy here.
                final String httpUrl     = new String((byte[]) objArray[1]);
                final String path        = new String((byte[]) objArray[2]);
                final String userAgent   = new String((byte[]) objArray[3]);

                Log.d("SUPLJ", "URL=" + httpUrl + ", file path=" + path
                        + ", UserAgent=" + userAgent);
                scheduleHttpPost(cmdId, httpUrl, path, userAgent);
                break;
            }
            case 8: {
                final Object[] objArray = msg2ObjArray(msg);
                final int cmdId      = (Integer) objArray[0];
                final int linkId     = (Integer) objArray[1];
                final String fqdn    = new String((byte[]) objArray[2]);
                Log.d("SUPLJ", "fqdn=" + fqdn);
                // 0 means upgraded; 1 covers a wrong state, an I/O failure or an interruption; 2
                // covers certificate, context or host-name failure.
                byte errorCode = 0;

                try {
                    // Only a plain connection is upgraded; a second request in TLS mode answers 1.
                    if (mSocketChannel != null && mSocketChannel.isConnected() && !mIsTlsMode) {
                        if (mWorkerThread != null) {
                            // interrupt() alone wouldn't end a worker blocked in select();
                            // wakeup() makes select() return so its loop sees the flag.
                            mWorkerThread.interrupt();
                            mSelector.wakeup();
                            // It must be gone before its key is cancelled below.
                            mWorkerThread.join();
                            mWorkerThread = null;
                        }
                        // The SSL socket needs the channel out of the selector and blocking.
                        mSocketChannel.keyFor(mSelector).cancel();
                        // A cancelled key stays registered until the selector's next selection,
                        // and configureBlocking(true) throws while the channel is registered;
                        // selectNow() finishes the deregistration without blocking.
                        mSelector.selectNow();
                        mSocketChannel.configureBlocking(true);
                        // Handshake and name check run on the handler thread; on success, reading
                        // moves to an SslWorkerThread over the SSL socket.
                        openTlsSession(mHost, mPort & 0xffff, fqdn);
                        mWorkerThread = new Thread(new SslWorkerThread());
                        mIsTlsMode = true;  // after START_TLS, always in TLS mode
                        mWorkerThread.start();
                    } else {
                        Log.w("SUPLJ", "What?! Shouldn't be here.");
                        errorCode = 1;
                    }
                } catch (GeneralSecurityException ex) {
                    Log.w("FTOUTPUT", Log.getStackTraceString(ex));
                    errorCode = 2;
                } catch (IOException | InterruptedException ex) {
                    Log.w("FTOUTPUT", Log.getStackTraceString(ex));
                    errorCode = 1;
                } finally {
                    // Any failure tears down the whole connection, so a later send finds no
                    // connection and answers -1 until an open request succeeds; the TLS result is
                    // sent in every case.
                    if (errorCode != 0) {
                        close();
                        mIsTlsMode = false;
                    }
                    Log.d("SUPLJ", "errorCode = " + errorCode);
                    mShimProxy.sendTlsResult(cmdId, linkId, errorCode);
                }
                break;
            }
            default: {
                Log.w("SUPLJ", "Oops! Shouldn't be here.");
                break;
            }
        }
    }

    /**
     * Opens or reuses mSocketChannel and waits up to 30 seconds for a non-blocking connect. It
     * leaves the channel connected, non-blocking and registered with mSelector for the worker; on
     * timeout it closes the channel and throws IOException.
     */
    private void openPlainTextConnection(String host, int port) throws IOException
    {
        int result = 0;

        /*
         * WARNING: We need to check if the mSocketChannel is opened
         * in addition to isConnected() because when the connection
         * is closed by remote server, we need this flag.
         */
        if (mSocketChannel == null || !mSocketChannel.isOpen()) {
            Log.d("SUPLJ", "Opening SocketChannel...");
            mSocketChannel = SocketChannel.open();
        }
        // An already connected channel skips all setup, keeping its earlier selector registration.
        if (mSocketChannel.isConnected() == false) {
            InetSocketAddress socketAddress = new InetSocketAddress(host, port);
            // An unresolved name fails here at once instead of waiting out the selector timeout.
            if (socketAddress.isUnresolved()) {
                throw new IOException("Unresolved host address!");
            }
            mSocketChannel.configureBlocking(false);
            if (!mSocketChannel.isConnectionPending()) {
                try {
                    mSocketChannel.connect(socketAddress);
                } catch (IOException ioe){
                    Log.w("SUPLJ", "IOException:", ioe);
                }
            }
            if (mSelector == null || !mSelector.isOpen()) {
                mSelector = Selector.open();
            }
            mSocketChannel.register(mSelector, SelectionKey.OP_CONNECT);

            // select() returns the number of ready keys, or 0 when the 30000 ms pass.
            result = mSelector.select(30000); //30s
            Log.d("SUPLJ", "Result of select(): " + result);
            if (result <= 0) {
                Log.w("SUPLJ", "Timeout");
                mSocketChannel.close();
                throw new IOException("Connect failed");
            } else {
                Iterator<SelectionKey> i = mSelector.selectedKeys().iterator();
                SelectionKey key;
                SocketChannel channel;

                while (i.hasNext()) {
                    key = i.next();
                    if ((key.readyOps() & SelectionKey.OP_CONNECT) != 0) {
                        Log.d("SUPLJ", "Ready to connect to server.");
                        channel = (SocketChannel) key.channel();
                        if (channel.isConnectionPending()) {
                            // On a non-blocking channel finishConnect() returns false while the
                            // connect is still pending, so this loop repeats until it succeeds or
                            // throws.
                            while (!channel.finishConnect()) {
                                Log.d("SUPLJ", "Waitting for connection to be established...");
                            }
                            Log.d("SUPLJ", "Connection established successfully.");
                            // Clearing OP_CONNECT stops the key reporting connect again; the
                            // worker later registers the channel for OP_READ on this same
                            // selector.
                            key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);
                        }
                    }
                    // Handled keys must be removed by hand, or they stay in selectedKeys across
                    // selections.
                    i.remove();
                }
            }
        }
    }

    /**
     * Builds mSslContext only on the first call. A trust store file that isn't found becomes an
     * empty store, while other load failures reach the TLS request as IOException or
     * GeneralSecurityException.
     */
    private void initSslContext() throws GeneralSecurityException, IOException
    {
        if (mSslContext != null) {
            Log.d("SUPLJ", "initSslContext: mSslContext has inited");
        } else {
            Log.d("SUPLJ", "initSslContext: initing Ssl Context...");

            String jreFolderName = System.getProperty("java.home") + File.separator
                + "etc" + File.separator + "security" + File.separator;

            // Slot 0 holds suplcerts.bks from the runtime's etc/security folder, slot 1 the store
            // named by javax.net.ssl.trustStore; SuplTrustManager gets both.
            KeyStore[] keyStores = new KeyStore[2];
            String fileName = jreFolderName + "suplcerts.bks";
            FileInputStream fis = null;

            //Try to load the supl root certificates file
            keyStores[0] = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                fis = new FileInputStream(fileName);
                // A null password loads the store without an integrity check.
                keyStores[0].load(fis, null);
            } catch (FileNotFoundException fnfe) {
                keyStores[0].load(null,null);
                Log.w("SUPLJ", "File NOT Found:" + fileName);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch(Exception e) {}
                    fis = null;
                }
            }

            // Use the default trust store specified by property
            fileName = System.getProperty("javax.net.ssl.trustStore"); 
            keyStores[1] = KeyStore.getInstance(KeyStore.getDefaultType());

            try {
                // A missing, empty or NONE property gives an empty store, the same as a file that
                // isn't found.
                if (fileName == null || fileName.equalsIgnoreCase("NONE")
                        || fileName.length() == 0) {
                    // Load No Default Certificates
                    Log.d("SUPLJ", "No Default Keystore");
                    keyStores[1].load(null, null);
                } else {
                    fis = new FileInputStream(fileName);
                    keyStores[1].load(fis, null);
                }
            } catch (FileNotFoundException fnfe) {
                keyStores[1].load(null, null);
                Log.w("SUPLJ", "File NOT Found:" + fileName);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch(Exception e) {}
                    fis = null;
                }
            }


            TrustManager[] tm = new TrustManager[]{new SuplTrustManager(keyStores)};
            mSslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so the client presents no certificate; a null
            // SecureRandom takes the default source.
            mSslContext.init(null, tm, null);
        }
    }

    /**
     * Layers TLS over the already connected channel socket instead of opening a new connection;
     * autoClose true makes closing mSslSocket close the channel's socket as well.
     */
    private void createSslSocket(String host, int port) throws GeneralSecurityException, IOException 
    {
        SSLSocketFactory ssf = mSslContext.getSocketFactory();
        mSslSocket = (SSLSocket)ssf.createSocket(mSocketChannel.socket(), host, port, true);

        // Explicitly starts the SSL handshake.
        mSslSocket.startHandshake();
        Log.d("FTOUTPUT", "Handshake completed.");
    }

    /**
     * Throws GeneralSecurityException, reported as error 2, when the server certificate's CN or
     * SAN doesn't match fqdn; the handshake has already finished, so the caller's close() drops
     * the session.
     */
    private void openTlsSession(String host, int port, String fqdn)
        throws GeneralSecurityException, IOException 
    {
        initSslContext();
        createSslSocket(host, port);
        if (!verifyCnSan(fqdn, mSslSocket.getSession())) {
            Log.w("FTOUTPUT", "CN or SAN Verification failed.");
            throw new GeneralSecurityException(
                    "Common Name or Subject Alternative Name Verification failed.");
        } 
    }

    //Check the CN and SAN name with FQDN
    private boolean verifyCnSan(String fqdn, SSLSession session)
    {
        return new FqdnVerifier().verify(fqdn, session);
    }

    /**
     * Writes the whole buffer to the socket channel.
     */
    private void flush(ByteBuffer buffer) throws IOException
    {
        // A non-blocking write may take part of the buffer or none, so writing repeats until every
        // byte is out: with 100 bytes and a first write of 60, the next call writes the remaining
        // 40.
        while (buffer.hasRemaining()) {
            int bytesWrote = mSocketChannel.write(buffer);

            Log.d("SUPLJ", "Bytes written: " + bytesWrote );
        }
    }

    /**
     * Releases everything and resets the mode but doesn't wait for the worker; only mWorkerThread
     * is nulled, so later opens test isOpen() and build new objects.
     */
    public void close()
    {
        mIsTlsMode = false;
        try {
            if (mWorkerThread != null) {
                // interrupt() only sets the flag; the worker stops when the selector or socket
                // closed below makes its blocked call return or throw.
                mWorkerThread.interrupt();
                mWorkerThread = null;
            }
            if (mSelector != null) {
                //wake up a blocked select() before closing the selector
                mSelector.wakeup();
                mSelector.close();
            }
            if (mSslSocket != null) {
                mSslSocket.close();
            }
            if (mSocketChannel != null) {
                mSocketChannel.close();
            }
            Log.i("SUPLJ", "Closing done!");
        } catch (IOException ex) {
            Log.w("SUPLJ", "IOException:", ex);
        }
    }

    /**
     * Moves plain-mode bytes between the channel and the proxy; its 4 KiB buffer is reused for
     * every read.
     */
    private class DataHandler{
        private ByteBuffer mSocketInputDataBuffer =
            ByteBuffer.allocate(4*1024);

        public void sendData(byte[] data) throws IOException 
        {
            Log.d("SUPLJ", "sendData invoked.");
            Log.d("SUPLJ", "data.length=" + data.length);
            ByteBuffer buffer = ByteBuffer.wrap(data);
            Log.d("SUPLJ", "Calling flush...");
            flush(buffer);
        }

        public void handleIncomingData(SocketChannel channel) throws IOException
        {
            // Reads at most 4096 bytes per call, so a longer server message reaches the proxy in
            // several pieces; -1 means the peer closed and ends the worker with an IOException.
            int bytesRead = channel.read(mSocketInputDataBuffer);
            if (bytesRead < 0) {
                Log.d("SUPLJ", "Connection closed by peer.");
                throw new IOException("Connection closed by peer.");
            }
            Log.d("SUPLJ", "Bytes read: " + bytesRead );

            // flip() sets the limit to the bytes read and the position to 0, so the copy holds
            // exactly those bytes; clear() readies the buffer for the next read.
            mSocketInputDataBuffer.flip();
            byte[] b = byteBuffer2ByteArray(mSocketInputDataBuffer);
            mShimProxy.forwardSocketData(0, b, 0);
            mSocketInputDataBuffer.clear();
        }
    }

    private class SslWorkerThread implements Runnable
    {
        /**
         * Blocks in read() on the SSL stream and forwards each chunk; the interrupt flag is
         * checked only between reads, so a blocked read ends when close() closes the socket and
         * read() throws.
         */
        public void run() {
            byte[] buffer = new byte[4*1024];   // 4K
            try {
                InputStream iStream = mSslSocket.getInputStream();
                while (!Thread.interrupted()) {
                    // read() returns the number of bytes read,
                    // or -1 without blocking if no bytes are available
                    // due to end-of-stream.
                    int bytesRead = iStream.read(buffer);
                    if (bytesRead == -1) {
                        //Got -1, maybe connection closed by peer.
                        Log.w("SUPLJ", "Got -1 byte");
                        throw new IOException("Connection closed unexpectedly.");
                    } else if (bytesRead == 0) {
                        /* Not sure if this case will occur or not.
                         * Just log the message for future encounter of such case.
                         */
                        Log.d("SUPLJ", "0 bytes read.");
                        continue;
                    } else {
                        Log.d("SUPLJ", "Got " + bytesRead + " bytes from server...");
                    }
                    // wrap() gives position 0 and limit 4096, flip() moves the limit to 0, then
                    // limit(bytesRead) sets it to the count read, so 300 bytes read give a
                    // 300-byte array.
                    ByteBuffer bBuffer = ByteBuffer.wrap(buffer);
                    bBuffer.flip();
                    bBuffer.limit(bytesRead);
                    Log.w("SUPLJ", "limit=" + bBuffer.limit());
                    byte[] data = byteBuffer2ByteArray(bBuffer);
                    Log.w("SUPLJ", "size of data:" + data.length);
                    mShimProxy.forwardSocketData(
                            0,
                            data,
                            0);
                }
            } catch (IOException ex) {
                Log.w("SUPLJ", "mIsClosing=" + mIsClosing);
                // An unexpected end closes everything and tells the proxy with an empty array and
                // -1; during a close request that request reports instead.
                if (!mIsClosing) {
                    /*
                     * Cleanup the resources and notify SUPL lib.
                     */
                    close();
                    mShimProxy.forwardSocketData(
                            0,
                            new byte[0],
                            -1);
                }
            }
        }
    }

    private class PlainTextWorkerThread implements Runnable
    {
        /**
         * Takes over the channel and selector left by openPlainTextConnection, so it must start
         * only after the connect has finished; registering again replaces the interest set with
         * OP_READ.
         */
        public void run() {
            try {
                mSocketChannel.register(mSelector, SelectionKey.OP_READ);
                while (!Thread.interrupted()) {
                    // select() returns 0 after wakeup(), ending this inner loop so the outer loop
                    // can test the interrupt flag and exit.
                    while (mSelector.select() > 0) {
                        Log.w("SUPLJ", "Select() returned!!");
                        if (Thread.currentThread().isInterrupted()) {
                            Log.d("SUPLJ", "Thread interrputed, will ignore all unread data.");
                            break;
                        }
                        Iterator<SelectionKey> i = mSelector.selectedKeys().iterator();
                        SelectionKey key;
                        SocketChannel channel;

                        while (i.hasNext()) {
                            key = i.next();
                            if ((key.readyOps() & SelectionKey.OP_READ) != 0) {
                                Log.i("SUPLJ", "Got data from server.");
                                channel = (SocketChannel) key.channel();
                                try {
                                    // A read error cancels the key and is rethrown, so one failure
                                    // ends the whole worker.
                                    mDataHandler.handleIncomingData(channel);
                                } catch (IOException ioe) {
                                    Log.d("SUPLJ", "IOException:", ioe);
                                    key.cancel();
                                    /*
                                     * Assume the connection has been closed.
                                     */
                                    throw ioe;
                                }
                                // Remove the key since it has been processed.
                                i.remove();
                            }
                        }                       
                    }
                    Log.d("SUPLJ", "Selector.select() returned non-positive value");
                }
            } catch (Exception ex) {
                Log.d("SUPLJ", "Exception:", ex);
                /*
                 * Clean up the resources.
                 */
                close();
                // A failure releases every resource and reports the end of the connection as an
                // empty array with -1.
                mShimProxy.forwardSocketData(
                        0,
                        new byte[0],
                        -1);
            }
            Log.d("SUPLJ", "Exiting PlaintextWorkerThread...");
        }
    }

    /**
     * Copies from the current position up to the limit; sizing by limit() fits because callers
     * leave the position at 0.
     */
    private byte[] byteBuffer2ByteArray(ByteBuffer buffer) {
        byte[] b = new byte[buffer.limit()];
        buffer.get(b);
        return b;
    }

    /**
     * Reads the int as four bytes, most significant first: 0xC0A80101 becomes 192.168.1.1.
     */
    private static String intToIp(int i) {
        return ( i >> 24 & 0xFF) + "."
            + ( i >> 16 & 0xFF) + "."
            + ( i >> 8 & 0xFF) + "."
            + ( i & 0xFF);
    }

    /**
     * A message whose obj isn't an AsyncResult holding an Object[] fails here with
     * ClassCastException.
     */
    private static Object[] msg2ObjArray(Message msg) {
        AsyncResult ar = (AsyncResult) msg.obj;
        return (Object[]) ar.result;
    }

    /**
     * Builds a new SuplHttpPost per request with the proxy and returns its scheduleHttpPost
     * result, which handleMessage ignores.
     */
    private int scheduleHttpPost(int cmdId, String httpUrl,
            String path, String userAgent) {
        SuplHttpPost httpPost = new SuplHttpPost(mShimProxy);
        return httpPost.scheduleHttpPost(cmdId, httpUrl, path, userAgent);
    }
}
