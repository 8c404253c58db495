/*
 * Runs a receiver thread that connects to the reserved 'location_shim' local socket, retrying
 * every 4000 ms, and reads frames made of command byte 80, a big-endian length, a payload and a
 * tail marker. processResponse dispatches on the payload's first byte. Database results set
 * mFqdnAddr or mFqdnWriteResult and wake waiters on the FQDN locks. Requests are stored in
 * mRequestsList, and their fields, led by a serial, go to registrants. The send*Result methods
 * take that serial back, remove the entry and write a reply with its session and transaction ids.
 * Disconnects release all pending requests before reconnecting; STOP_SERVICE ends the thread.
 */
package com.motorola.android.locationproxy;

import android.content.Context;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.AsyncResult;
import android.os.Parcel;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/*
 * Exchanges SUPL commands with the location process over the 'location_shim' local socket.
 */
public final class Supl extends BaseSuplCommands implements ISuplCommands {

    private static final String LOG_TAG = "SUPLJ";

    static private byte sNextSessionId = 2;
    static private Object sSessionIdMonitor = new Object();

    static private byte sNextTransactionId = 1;
    static private Object sTransactionIdMonitor = new Object();
    /**
     * Monitors on which the receiver thread calls notifyAll once mFqdnAddr or mFqdnWriteResult has
     * been set, waking any thread waiting for a database read or write result.
     */
    static private Object sFqdnReadLock = new Object();
    static private Object sFqdnWriteLock = new Object();
    /**
     * Last address string decoded from a READ_DB_RES payload. It is null when no matching request
     * was pending or the payload could not be parsed.
     */
    private String mFqdnAddr = null;
    /**
     * Set by processDbWriteResult. It is true only when a matching WRITE_DB_REQ was pending and
     * the reported result was 0.
     */
    private boolean mFqdnWriteResult = false;
    /**
     * Set when a STOP_SERVICE message arrives. The receiver thread checks it after each message
     * and after disconnecting, and then exits instead of reconnecting.
     */
    private boolean mServiceStopped = false;
    /**
     * Requests that await an answer, each carrying a serial. All access is synchronized on the
     * list itself. The receiver thread adds, looks up and clears entries, while send*Result
     * callers remove them from other threads.
     */
    ArrayList<SuplRequest> mRequestsList = new ArrayList<SuplRequest>();
    SuplReceiver mReceiver;
    Thread mReceiverThread;
    /**
     * Current connection, or null while disconnected. send reads it once; a packet sent while it
     * is null is not written and no error is raised.
     */
    LocalSocket mSocket;

    /**
     * Starts the receiver thread at once. The connection is opened in the background, so replies
     * sent before it connects find mSocket null.
     */
    public Supl(Context context) {
        super(context);
        mReceiver = new SuplReceiver();
        mReceiverThread = new Thread(mReceiver, "SuplReceiver");
        mReceiverThread.start();
    }

    /**
     * Reads exactly <code>length</code> bytes from the socket into <code>buffer</code>.
     *
     * @return number of bytes read or -1 if EOF was reached.
     */
    private static int readSocket(InputStream is, byte[] buffer, int length) throws IOException {
        int offset = 0, countRead = 0, remaining = length;
        // Loops because one read may return fewer bytes than asked for. For example, a 10-byte
        // request answered with 6 and then 4 ends with offset 10 and remaining 0, and returns 10.
        // The result is therefore either length or -1.
        do {
            countRead = is.read(buffer, offset, remaining);

            // Only a negative count, the stream's end-of-data signal, stops the loop early.
            if (countRead < 0) {
                Log.w(LOG_TAG, "Reading Socket ERROR");
                return -1;
            } else {
                offset += countRead;
                remaining -= countRead;
            }
        } while (remaining > 0);

        return length - remaining;
    }

    /**
     * Returns 0 when the stream ends. readSuplMessage treats 0 as an unknown command and returns
     * -1, which ends the current connection.
     */
    private static byte readCommandId(InputStream is) throws IOException {
        byte commandId = 0;

        byte[] buffer = new byte[1];
        if (readSocket(is, buffer, 1) != 1) {
            Log.w(LOG_TAG, "Reading CommandID Error");
        } else {
            commandId = buffer[0];
        }
        return commandId;
    }

    /**
     * Decodes a two-byte big-endian length: bytes 0x00 0x14 give 20. On end of stream it returns
     * 0, which becomes -5 after the subtraction in readSuplMessage and fails its range check.
     */
    private static int readMessageLength(InputStream is) throws IOException {
        int length = 0;
        byte[] buffer = new byte[2];

        int offset = 0;

        if (readSocket(is, buffer, 2) != 2) {
            Log.w(LOG_TAG, "Reading Message Length ERROR");
            length = 0;
        } else {
            length = (buffer[offset++] & 0xff) << 8;
            length |= (buffer[offset++] & 0xff);
        }
        return length;
    }

    /**
     * Reads one framed message into buffer and returns the payload length. It returns -1 for an
     * unknown command, an out-of-range length, a short read or a missing tail marker. Example: a
     * length field of 20 leaves 15 payload bytes, so 15 + sTailLength bytes are read and the
     * marker is expected at buffer[15] and buffer[16].
     */
    private static int readSuplMessage(InputStream is, byte[] buffer) throws IOException {
        int length = -1;
        byte commandId = readCommandId(is);

        if (commandId != 80) {
            Log.w(LOG_TAG, "Unknown cmd: " + commandId);
        } else {
            length = readMessageLength(is);
            Log.v(LOG_TAG, "msg length: " + length);

            // strip off command id, length and trailing magic
            length -= 5;

            // Keeps the payload plus tail inside the receive buffer, so a length field larger than
            // the buffer is rejected before any payload is read.
            if (length < 0 || length + SuplRequest.sTailLength > buffer.length) {
                Log.w(LOG_TAG, "Invalid msg length: " + length);
                return -1;
            }

            if (readSocket(is, buffer, length + SuplRequest.sTailLength)
                    != length + SuplRequest.sTailLength) {
                return -1;
            }

            // check the two tail marker bytes
            if (buffer[length + 0] != -49
                    || buffer[length + 1] != -80) {
                Log.w(LOG_TAG, "NO tail marker");
                length = -1;
            }
        }
        return length;
    }

    /**
     * Answers an OPEN_SOCK_REQ. id is the serial handed to listeners as result[0]. The pending
     * request is removed, its session and transaction ids are copied into a sub-command 10 reply,
     * and it is released. An unknown or already answered id is only logged.
     */
    @Override
    public void sendOpenSocketResult(int id, int connId, int conn_set_status) {
        SuplRequest rr = findAndRemoveRequestFromList(id);

        if (rr == null) {
            Log.w(LOG_TAG, "Invalid ID: " + id);
            return;
        }

        // OPEN_SOCK_RES
        SuplRequest r = SuplRequest.obtain((byte) 10, rr.mSessionId,
                rr.mTransactionId, null);

        // Only the ids were needed from the pending request, so it is released before the reply is
        // filled in.
        rr.release();

        // Header, two 4-byte ints and the tail.
        int length = SuplRequest.sHeaderLength + 4 + 4 + SuplRequest.sTailLength;

        r.setDataCapacity(length);
        r.setDataPosition(0);

        r.writeHeader();
        r.writeInt(connId);
        r.writeInt(conn_set_status);
        // (short) -12368 is 0xCFB0; its bytes -49 and -80 are the pair readSuplMessage checks as
        // the tail marker on incoming messages.
        r.writeShort((short) -12368);

        try {
            send(r);
        } catch (IOException ex) {
            // A write failure is reported through onError with code 2 and is not rethrown, so
            // callers of this method never see the IOException.
            r.onError(2);
        }

        // The reply is released on both the success and the failure path.
        r.release();
    }

    /**
     * Same steps as sendOpenSocketResult, answering a CLOSE_SOCK_REQ with the connection id and
     * close status in a sub-command 15 reply.
     */
    @Override
    public void sendCloseSocketResult(int id, int connId, int close_conn_status) {
        SuplRequest rr = findAndRemoveRequestFromList(id);

        if (rr == null) {
            Log.w(LOG_TAG, "Invalid ID: " + id);
            return;
        }

        // CLOSE_SOCK_RES
        SuplRequest r = SuplRequest.obtain((byte) 15, rr.mSessionId,
                rr.mTransactionId, null);

        rr.release();

        int length = SuplRequest.sHeaderLength + 4 + 4
                + SuplRequest.sTailLength;

        r.setDataCapacity(length);
        r.setDataPosition(0);

        r.writeHeader();
        r.writeInt(connId);
        r.writeInt(close_conn_status);
        r.writeShort((short) -12368);

        try {
            send(r);
        } catch (IOException ex) {
            r.onError(2);
        }

        r.release();
    }

    /**
     * Same steps for a SOCK_DATA_REQ, reporting the send status for the connection in a
     * sub-command 12 reply.
     */
    @Override
    public void sendSocketDataResult(int id, int connId, int socket_send_status) {
        SuplRequest rr = findAndRemoveRequestFromList(id);

        if (rr == null) {
            Log.w(LOG_TAG, "Invalid ID: " + id);
            return;
        }

        // SOCK_DATA_RES
        SuplRequest r = SuplRequest.obtain((byte) 12, rr.mSessionId,
                rr.mTransactionId, null);

        rr.release();

        int length = SuplRequest.sHeaderLength + 4 + 4
                + SuplRequest.sTailLength;

        r.setDataCapacity(length);
        r.setDataPosition(0);

        r.writeHeader();
        r.writeInt(connId);
        r.writeInt(socket_send_status);
        r.writeShort((short) -12368);

        try {
            send(r);
        } catch (IOException ex) {
            r.onError(2);
        }

        r.release();
    }

    /**
     * Sends data received on a connection as an unsolicited SOCK_DATA_IND. It answers no pending
     * request, so session and transaction ids are 0 and mRequestsList is not touched. data must
     * not be null, since its length is read first.
     */
    @Override
    public void forwardSocketData(int connId, byte[] data, int socket_recv_status) {
        // SOCK_DATA_IND
        SuplRequest r = SuplRequest.obtain((byte) 13, (byte) 0, (byte) 0, null);

        int dataLength = data.length;

        // Example: 10 bytes of data give header + 4 (conn id) + 4 (length) + 10 + 4 (status) +
        // tail.
        int length = SuplRequest.sHeaderLength + 4 + 4 + dataLength
                + 4 + SuplRequest.sTailLength;

        r.setDataCapacity(length);
        r.setDataPosition(0);

        r.writeHeader();
        r.writeInt(connId);
        r.writeInt(dataLength);
        r.writeByteArray(data);
        r.writeInt(socket_recv_status);
        r.writeShort((short) -12368);

        try {
            send(r);
        } catch (IOException ex) {
            r.onError(2);
        }

        r.release();
    }

    /**
     * Answers a TLS_REQ. The payload is the connection id and a one-byte result, so the size is
     * header + 4 + 1 + tail.
     */
    @Override
    public void sendTlsResult(int id, int connId, byte tls_result) {
        SuplRequest rr = findAndRemoveRequestFromList(id);

        if (rr == null) {
            Log.w(LOG_TAG, "Invalid ID: " + id);
            return;
        }

        // TLS_RES
        SuplRequest r = SuplRequest.obtain((byte) 31, rr.mSessionId, rr.mTransactionId,
                null);

        rr.release();

        int length = SuplRequest.sHeaderLength + 4 + 1
                + SuplRequest.sTailLength;

        r.setDataCapacity(length);
        r.setDataPosition(0);

        r.writeHeader();
        r.writeInt(connId);
        r.writeByte(tls_result);
        r.writeShort((short) -12368);

        try {
            send(r);
        } catch (IOException ex) {
            r.onError(2);
        }

        r.release();

    }

    /**
     * Answers an HTTP_POST_REQ with only a one-byte result after the header and no connection id.
     */
    @Override
    public void sendHttpResult(int id, int connId, byte http_result) {

        SuplRequest rr = findAndRemoveRequestFromList(id);

        if (rr == null) {
            Log.w(LOG_TAG, "Invalid ID: " + id);
            return;
        }

        // HTTP_POST_RES
        SuplRequest r = SuplRequest.obtain((byte) 34, rr.mSessionId,
                rr.mTransactionId, null);

        rr.release();

        int length = SuplRequest.sHeaderLength + 1
                + SuplRequest.sTailLength;

        r.setDataCapacity(length);
        r.setDataPosition(0);

        r.writeHeader();
        r.writeByte(http_result);
        r.writeShort((short) -12368);

        try {
            send(r);
        } catch (IOException ex) {
            r.onError(2);
        }

        r.release();

    }

    /**
     * Copies mSocket to a local, so a disconnect that nulls the field between the check and the
     * write cannot cause a NullPointerException. An IOException is logged and rethrown for the
     * caller to report.
     */
    private void send(SuplRequest r) throws IOException {
        LocalSocket s = mSocket;

        try {
            if (s != null) {
                byte[] data = r.getData();
                Log.i(LOG_TAG, "writing packet: " + data.length + " bytes");

                s.getOutputStream().write(data);
            }
        }

        catch (IOException ex) {
            Log.w(LOG_TAG, "IOException", ex);
            throw ex;
        }
    }

    /**
     * Connection loop on the receiver thread: connect, then read and dispatch messages until an
     * error or a stop, then clean up and reconnect.
     */
    class SuplReceiver implements Runnable {

        /**
         * Receive buffer for one payload plus its tail. readSuplMessage refuses any message that
         * would not fit.
         */
        byte[] buffer = new byte[65533];

        @Override
        public void run() {
            int retryCount = 0;

            try {
                for (;;) {
                    LocalSocket s = null;
                    LocalSocketAddress l;

                    try {
                        s = new LocalSocket();
                        // Connects in the reserved local namespace. On failure, the half-made
                        // socket is closed, the thread waits 4000 ms and tries again.
                        l = new LocalSocketAddress("location_shim", LocalSocketAddress.Namespace.RESERVED);
                        s.connect(l);
                    } catch (IOException ex) {
                        try {
                            if (s != null) {
                                s.close();
                            }
                        } catch (IOException ex3) {
                            Log.i(LOG_TAG,
                                    "Ignore failure to close after failure to connect");
                        }
                        // log only on the first two retries, then retry silently
                        if (retryCount == 2) {
                            Log.w(LOG_TAG, "Couldn't find 'location_shim' socket after " + retryCount
                                    + " times, continuing to retry silently!");
                        } else if (retryCount > 0 && retryCount < 2) {
                            Log.i(LOG_TAG, "Couldn't find 'location_shim' socket; retrying after timeout");
                        }

                        try {
                            Thread.sleep(4000L);
                        } catch (InterruptedException er) {
                            // An interrupt only shortens the wait; the loop still retries.
                            Log.w(LOG_TAG, "InterruptedException");
                        }

                        // The first failure logs nothing, the second logs at info level, the third
                        // logs a warning, and later failures are silent. A successful connect
                        // resets the count to 0.
                        retryCount++;
                        continue;
                    }

                    retryCount = 0;
                    // Published for send on other threads only after connect succeeds.
                    mSocket = s;
                    Log.i(LOG_TAG, "Connected to 'location_shim' socket");

                    int length = 0;
                    try {
                        InputStream is = mSocket.getInputStream();

                        while (!mServiceStopped) {
                            // Blocks until a full frame arrives. Any -1 leaves the read loop and
                            // leads to a reconnect.
                            length = readSuplMessage(is, buffer);

                            if (length < 0) {
                                Log.w(LOG_TAG, "Read Supl Message ERROR");
                                break;
                            }

                            Log.v(LOG_TAG, "Read packet: " + length + " bytes");

                            Parcel p = Parcel.obtain();
                            // The payload is loaded as raw bytes. Handlers read it back with
                            // marshall, where byte 0 is the sub-command and bytes 1 and 2 are the
                            // session and transaction ids.
                            p.unmarshall(buffer, 0, length);
                            p.setDataPosition(0);

                            processResponse(p);
                            p.recycle();
                        }
                    } catch (java.io.IOException ex) {
                        Log.i(LOG_TAG, "'location_shim' socket closed", ex);
                    } catch (Throwable tr) {
                        Log.w(LOG_TAG, "Uncaught exception read length=" + length, tr);
                    }

                    Log.i(LOG_TAG, "Disconnected from 'location_shim' socket");
                    
                    // If service stops, don't attempt the connection.
                    if (mServiceStopped) {
                        break;
                    }
                    
                    try {
                        // Closed here only when not stopped, because STOP_SERVICE has already
                        // closed the socket and set mSocket to null.
                        mSocket.close();
                    } catch (IOException ex) {
                        Log.w(LOG_TAG, "Close socket error");
                    }
                    mSocket = null;
                    // Pending requests of the old connection are released and cleared below. A
                    // later send*Result carrying one of their ids finds nothing and is only
                    // logged.
                    SuplRequest.resetSerial();

                    // Release any pending requests
                    synchronized (mRequestsList) {
                        int sz = mRequestsList.size();
                        for (int i = 0; i < sz; i++) {
                            SuplRequest rr = mRequestsList.get(i);

                            // Each pending request is released before the list is cleared, so none
                            // is held past the connection it came from.
                            rr.release();
                        }
                        mRequestsList.clear();
                    }
                }
            } catch (Throwable tr) {
                // Reached only when something escapes the inner handlers. The receiver thread then
                // ends and makes no further reconnect attempts.
                Log.w(LOG_TAG, "Uncaught exception", tr);
            }
        }
    }

    /**
     * Dispatches on the first payload byte. Handlers for 5, 7 and 21 complete requests already in
     * mRequestsList. Handlers for 9, 11, 14, 30, 19, 32 and 33 decode a new request and notify
     * their registrants. 36 stops the service.
     */
    private void processResponse(Parcel parcel) {
        // marshall returns the payload bytes loaded by unmarshall. Each handler calls it again and
        // reads its own fields starting at offset 1.
        byte subCommand = parcel.marshall()[0];

        switch (subCommand) {

            case 5: // WRITE_DB_RES
                processDbWriteResult(parcel);
                break;

            case 7: // READ_DB_RES
                processDbReadResult(parcel);
                break;

            case 9: // OPEN_SOCK_REQ
                processOpenSocketRequest(parcel);
                break;

            case 11: // SOCK_DATA_REQ
                processSocketDataRequest(parcel);
                break;

            case 14: // CLOSE_SOCK_REQ
                processCloseSocketRequest(parcel);
                break;
                
            case 30: // TLS_REQ
                processTlsSessionRequest(parcel);
                break;

            case 19: // MTLR_NOTIFY_IND
                processMtlrRequest(parcel);
                break;

            case 21: // MTLR_NOTIFY_STATUS
                processMtlrStatus(parcel);
                break;

            case 32: // MTLR2_IND
                processMtlr2Request(parcel);
                break;

            case 33: // HTTP_POST_REQ
                Log.d(LOG_TAG, "TIPC_GPS_HTTP_POST_FILE_BPAP_REQ");
                processHttpPostRequest(parcel);
                break;
                
            case 36: // STOP_SERVICE
                Log.d(LOG_TAG, "TIPC_GPS_STOP_SERVICE_REQ");
                Intent i = new Intent();
                // Stops LocationProxyService, then closes the socket and sets mServiceStopped. The
                // receiver loop then exits after this message instead of reconnecting.
                i.setClass(mContext, LocationProxyService.class);
                mContext.stopService(i);
                try {
                    mSocket.close();
                } catch (IOException ex) {
                    Log.w(LOG_TAG, "Close socket error");
                }
                mSocket = null;
                mServiceStopped = true;
                break;
            default:
                // Unknown ids are logged by name where subCommandIdToString has one, such as 16 or
                // 20, and otherwise with its placeholder.
                Log.i(LOG_TAG, "Invalid supl event" + subCommandIdToString(subCommand));
        }

    }

    /**
     * Finds the pending request whose serial equals the id a listener passed back, removes it and
     * returns it. The caller then owns it and must release it. Returns null when nothing matches,
     * for example after a reconnect cleared the list or when the same id is answered twice.
     */
    private SuplRequest findAndRemoveRequestFromList(int serial) {
        SuplRequest r = null;
        synchronized (mRequestsList) {
            int s = mRequestsList.size();
            for (int i = 0; i < s; i++) {
                r = mRequestsList.get(i);

                if (r.mSerial == serial) {
                    mRequestsList.remove(i);

                    suplLog("findAndRemoveRequestFromList: Found REQUEST: id=" + serial);

                    return r;
                }

            }
        }

        suplLog("findAndRemoveRequestFromList: NOT Found REQUEST id=" + serial);
        return null;
    }

    /**
     * Matches on session id, transaction id and the sub-command the request was stored with. Used
     * when an incoming result or status must be paired with an earlier request. Only the first
     * match is removed.
     */
    private SuplRequest findAndRemoveRequestFromList(byte sessionId, byte transactionId,
            byte subCommand) {
        SuplRequest r = null;
        synchronized (mRequestsList) {
            int s = mRequestsList.size();
            for (int i = 0; i < s; i++) {
                r = mRequestsList.get(i);

                if (r.mSessionId == sessionId && r.mTransactionId == transactionId
                        && r.mSubCommandId == subCommand) {
                    mRequestsList.remove(i);

                    suplLog("findAndRemoveRequestFromList: Found REQUEST: sID=" + sessionId
                            + " tID=" + transactionId + " cmd=" + subCommandIdToString(subCommand));

                    return r;
                }

            }
        }

        suplLog("findAndRemoveRequestFromList: NOT Found REQUEST: sID=" + sessionId + " tID="
                + transactionId + " cmd=" + subCommandIdToString(subCommand));
        return null;
    }

    private byte readByte(byte[] buffer, int offset) {
        return buffer[offset];
    }

    /**
     * Copies length bytes starting at offset. A length running past the buffer throws
     * ArrayIndexOutOfBoundsException, and a negative length throws NegativeArraySizeException. In
     * handlers without their own catch, these reach the receiver loop and drop the connection.
     */
    private byte[] readByteArray(byte[] buffer, int offset, int length) {
        byte val[] = new byte[length];

        int i;
        for (i = 0; i < length; i++) {
            val[i] = buffer[offset++];
        }

        return val;
    }

    /**
     * Big-endian signed 16-bit value: bytes 0x01 0x2C give 300, and bytes 0xFF 0xFE give -2.
     */
    private short readShort(byte[] buffer, int offset) {
        int val;

        val = buffer[offset++] & 0xff;
        val = (val << 8) | (buffer[offset++]) & 0xff;

        return (short) (0xffff & val);
    }

    /**
     * Big-endian 32-bit value: bytes 00 00 01 02 give 258.
     */
    private int readInt(byte[] buffer, int offset) {
        int val = 0;

        val = buffer[offset++] & 0xff;
        val = (val << 8) | (buffer[offset++]) & 0xff;
        val = (val << 8) | (buffer[offset++]) & 0xff;
        val = (val << 8) | (buffer[offset++]) & 0xff;

        return val;
    }

    /**
     * Pairs a WRITE_DB_RES with the pending WRITE_DB_REQ (sub-command 4) by session and
     * transaction id, then reads a 4-byte result at offset 3. mFqdnWriteResult becomes true only
     * for a result of 0. A missing request, a nonzero result or a short payload leave it false.
     */
    private void processDbWriteResult(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sID = readByte(buffer, offset++);
        byte tID = readByte(buffer, offset++);

        // WRITE_DB_REQ
        SuplRequest r = findAndRemoveRequestFromList(sID, tID, (byte) 4);
        if (r == null) {
            Log.w(LOG_TAG, "Unexpected DB write result! sessiionId: " +
                    sID + " transactionId: " + tID);
            mFqdnWriteResult = false;
        } else {
            try {
                int result = readInt(buffer, offset);
                offset += 4;
                Log.i(LOG_TAG, "result = " + result);

                if (result != 0) {
                    Log.w(LOG_TAG, "DB Error: " + result);
                    // Thrown only to reach the catch below, which sets the same false result as a
                    // parse failure.
                    throw new RuntimeException("DB Error");
                } else {
                    mFqdnWriteResult = true;
                }
            } catch (Throwable e) {
                mFqdnWriteResult = false;
            }

        }
        // Waiters are woken in every case, including when no request matched, so a thread waiting
        // on this lock is not left blocked by an unmatched or failed result.
        synchronized (sFqdnWriteLock) {
            Log.d(LOG_TAG, "calling sFqdnWriteLock.notifyAll()");
            sFqdnWriteLock.notifyAll();
        }
        if (r != null) {
            r.release();
        }
    }

    /**
     * Pairs a READ_DB_RES with the pending READ_DB_REQ (sub-command 6). After the ids come a
     * 2-byte file count, then for each file a 4-byte id, a 2-byte length and that many bytes, and
     * finally a 4-byte result. Example with one 12-byte entry: count at 3-4, id at 5-8, length at
     * 9-10, text at 11-22, result at 23-26.
     */
    private void processDbReadResult(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);

        // READ_DB_REQ
        SuplRequest r = findAndRemoveRequestFromList(sessionId, transactionId,
                (byte) 6);

        if (r == null) {
            Log.w(LOG_TAG, "Unexpected DB write result! sessiionId: " + sessionId
                    + "transactionId: " + transactionId);
            mFqdnAddr = null;
        } else {
            try {
                int result;

                // return value would only be valid if we have read successfully
                // from the db
                short num_files = readShort(buffer, offset);
                offset += 2;
                Log.i(LOG_TAG, "Number of files: " + num_files);
                for (short i = 0; i < num_files; i++) {

                    int file_id = readInt(buffer, offset);
                    offset += 4;

                    // read length for each string
                    short length = readShort(buffer, offset);
                    offset += 2;

                    byte[] data = readByteArray(buffer, offset, length);
                    offset += length;
                    // Each entry overwrites mFqdnAddr, so with several files the last one wins.
                    // The bytes are decoded with the platform default charset.
                    mFqdnAddr = new String(data);
                    Log.d(LOG_TAG, "read supl address:" + mFqdnAddr);
                }

                //read result
                result = readInt(buffer, offset);
                // A nonzero result, like any parse failure, discards the address through the
                // catch, which sets mFqdnAddr to null.
                if (result != 0)
                    throw new RuntimeException("DB Error");

            } catch (Throwable e) {
                mFqdnAddr = null;
            }
        }
        // As with writes, waiters are woken whether or not a request matched, after mFqdnAddr
        // holds its final value.
        synchronized (sFqdnReadLock) {
            Log.d(LOG_TAG, "calling sFqdnReadLock.notifyAll()");
            sFqdnReadLock.notifyAll();
        }
        if (r != null) {
            r.release();
        }
    }

    /**
     * Registers an OPEN_SOCK_REQ as pending and publishes its fields as an Object[6]: serial, conn
     * id, IPv4 address, port, IPv6 value and optional FQDN bytes. After the ids, the fields sit at
     * offsets 3 (conn id), 7 (IPv4), 11 (port), 13 (IPv6, 4 bytes), 17 (FQDN length) and 18
     * (FQDN).
     */
    private void processOpenSocketRequest(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);

        // OPEN_SOCK_REQ
        SuplRequest r = SuplRequest.obtain((byte) 9, sessionId, transactionId,
                null);
        // Added before listeners are notified, so that a reply for this serial can find the entry.
        synchronized (mRequestsList) {
            mRequestsList.add(r);
        }

        Object[] result = new Object[6]; // 6 = number of params

        result[0] = r.mSerial;
        result[1] = readInt(buffer, offset); // conn_id
        offset += 4;
        result[2] = readInt(buffer, offset); // ipv4_addr
        offset += 4;
        // The port is read as a signed short, so ports above 32767 reach listeners as negative
        // Short values; for example, 50000 arrives as -15536.
        result[3] = readShort(buffer, offset); // port
        offset += 2;
        result[4] = readInt(buffer, offset); // ipv6_addr
        offset += 4;

        // Masked to 0..255. A length of 0 gives a null FQDN.
        int fqdnLength = readByte(buffer, offset) & 0xff;
        offset++;
        if (fqdnLength > 0) {
            result[5] = readByteArray(buffer, offset, fqdnLength);
        } else {
            result[5] = null;
        }

        // Listeners receive the fields as an AsyncResult with no exception; result[0] is the id
        // they pass to sendOpenSocketResult.
        mOpenSocketRegistrants.notifyRegistrants(new AsyncResult(null, result, null));

    }

    /**
     * Registers a SOCK_DATA_REQ and publishes serial, conn id and the data to send as an
     * Object[3]. The conn id is at offset 3, the 4-byte data length at 7 and the data from 11. A
     * length of 0 or less gives null data.
     */
    private void processSocketDataRequest(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);
        // SOCK_DATA_REQ
        SuplRequest r = SuplRequest.obtain((byte) 11, sessionId, transactionId,
                null);
        synchronized (mRequestsList) {
            mRequestsList.add(r);
        }

        Object[] result = new Object[3]; // 3 = number of params
        result[0] = r.mSerial;
        result[1] = readInt(buffer, offset); // conn_id
        offset += 4;
        int data_to_send_len = readInt(buffer, offset);
        offset += 4;
        if (data_to_send_len > 0) {
            byte[] data = readByteArray(buffer, offset, data_to_send_len);
            result[2] = data;
        } else {
            result[2] = null;
            Log.w(LOG_TAG, "No data to be fwd");
        }
        mSocketDataRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Registers a CLOSE_SOCK_REQ and publishes the serial and the conn id read at offset 3.
     */
    private void processCloseSocketRequest(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);
        // CLOSE_SOCK_REQ
        SuplRequest r = SuplRequest.obtain((byte) 14, sessionId, transactionId,
                null);
        synchronized (mRequestsList) {
            mRequestsList.add(r);
        }

        Object[] result = new Object[2]; // 2 = number of params
        result[0] = r.mSerial;
        result[1] = readInt(buffer, offset); // conn_id
        offset += 4;

        mCloseSocketRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Registers a TLS_REQ and publishes serial, conn id and FQDN bytes as an Object[3].
     */
    private void processTlsSessionRequest(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);
        // TLS_REQ
        SuplRequest r = SuplRequest.obtain((byte) 30, sessionId, transactionId, null);
        synchronized (mRequestsList) {
            mRequestsList.add(r);
        }

        Object[] result = new Object[3];

        result[0] = r.mSerial;
        result[1] = readInt(buffer, offset); // conn_id
        offset += 4;
        // Example: a length byte of 12 at offset 7 copies 11 bytes starting at offset 8; a byte of
        // 0 or 1 yields a null FQDN.
        int fqdnLength = (readByte(buffer, offset) & 0xff) - 1;
        offset++;
        // the length byte counts one byte more than the fqdn itself
        if (fqdnLength > 0) {
            result[2] = readByteArray(buffer, offset, fqdnLength);
        } else {
            Log.w("LOG_TAG", "fqdn length is 0");
            result[2] = null;
        }

        mTlsRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Registers an HTTP_POST_REQ and publishes serial, URL, path and user agent as byte arrays.
     * Each field is a length byte followed by that many bytes, of which the last is not copied.
     * The offset still advances by the full length.
     */
    private void processHttpPostRequest(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);
        // HTTP_POST_REQ
        SuplRequest r = SuplRequest.obtain((byte) 33, sessionId, transactionId, null);
        synchronized (mRequestsList) {
            mRequestsList.add(r);
        }

        Object[] result = new Object[4];

        result[0] = r.mSerial;
        //url; the length includes one trailing byte that is cut off
        int httpUrlLength = readByte(buffer, offset) & 0xff;
        offset++;
        byte httpUrl[] = null;
        if (httpUrlLength > 0) {
            httpUrl = readByteArray(buffer, offset, httpUrlLength - 1);
            result[1] = httpUrl;
            Log.d(LOG_TAG, "url:" + new String(httpUrl));
        } else {
            Log.d(LOG_TAG, "url length is 0");
            result[1] = null;
        }
        // Example: a URL length byte of 20 at offset 3 copies 19 bytes from offset 4 and moves the
        // offset to 24, where the path length byte is read.
        offset += httpUrlLength;
        //path
        int pathLength = readByte(buffer, offset) & 0xff;
        offset++;
        byte path[] = null;
        if (pathLength > 0) {
            path = readByteArray(buffer, offset, pathLength - 1);
            Log.d(LOG_TAG, "path:" + new String(path));
            result[2] = path;
        } else {
            Log.d(LOG_TAG, "path length is 0");
            result[2] = null;
        }
        offset += pathLength;
        //userAgent
        int userAgentLength = readByte(buffer, offset) & 0xff;

        offset++;
        byte userAgent[] = null;
        // No offset update follows, because the user agent is the last field.
        if (userAgentLength > 0) {
            userAgent = readByteArray(buffer, offset, userAgentLength - 1);
            Log.d(LOG_TAG, "agent:" + new String(userAgent));
            result[3] = userAgent;
        } else {
            Log.d(LOG_TAG, "userAgent length is 0");
            result[3] = null;
        }

        mHttpRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Decodes an MTLR_NOTIFY_IND into an Object[6] holding serial, notify type, lif, client name
     * and external address; result[5] stays null. After the ids come the notify type at 3, the lif
     * at 7 and the coding scheme at 11. Unless the scheme is 0xFF, a name length byte and a UCS-2
     * name follow, then an address length byte and the address.
     */
    private void processMtlrRequest(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);

        // MTLR_NOTIFY_IND
        SuplRequest r = SuplRequest.obtain((byte) 19, sessionId, transactionId,
                null);

        Object[] result = new Object[6];
        result[0] = r.mSerial;

        int notifyType = readInt(buffer, offset);
        result[1] = notifyType;
        offset += 4;
        result[2] = readInt(buffer, offset); // lif
        offset += 4;

        byte codingScheme = readByte(buffer, offset++);

        int clientNameLength;
        String clientName = "";

        if (codingScheme != (byte) 0xFF) {
            // used only when coding scheme is not FF
            // to get the length of the type used by a specific coding scheme
            clientNameLength = readByte(buffer, offset) & 0xff;
            offset++;

            if (clientNameLength > 0) {
                byte[] clientNameBuffer = readByteArray(buffer, offset, clientNameLength);
                offset += clientNameLength;
                try {
                    // A decode failure is logged and leaves the name empty.
                    clientName = new String(convertUcs2ToUtf8(clientNameBuffer), "UTF8");
                } catch (UnsupportedEncodingException e) {
                    Log.i(LOG_TAG, "Unsupported Encoding", e);
                }
            }
        }
        result[3] = clientName;
        int clientExtAddressLength = readByte(buffer, offset) & 0xff;
        offset++;

        String clientExtAddress = "";
        if (clientExtAddressLength > 0) {
            // The external address is decoded with the platform default charset and is not
            // converted from UCS-2.
            clientExtAddress = new String(readByteArray(buffer, offset, clientExtAddressLength));
        }
        result[4] = clientExtAddress;

        // Only a nonzero notify type keeps the request pending for a later MTLR_NOTIFY_STATUS.
        // With type 0 the request is released at once, and the serial given to listeners will not
        // be matched later.
        if (notifyType != 0) {
            synchronized (mRequestsList) {
                mRequestsList.add(r);
            }
        } else {
            r.release();
        }

        mMtlrRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /*
    * The LIF sends the ucs2 string which we need to convert to utf8 before
    * delivering to the handler (NPI). This function does that conversion.
    */
    private byte[] convertUcs2ToUtf8(byte[] data) {
        // Each big-endian byte pair becomes one code unit encoded as 1, 2 or 3 UTF-8 bytes: 00 41
        // gives 41, 00 E9 gives C3 A9, and 20 AC gives E2 82 AC. A trailing odd byte is skipped by
        // the loop condition.
        int i = 0, j = 0;

        // work buffer sized for the longest possible converted string
        byte[] utf8_buffer = new byte[(data.length / 2) * 3];

        for (i = 0; i + 1 < data.length; i += 2) {
            // combine two bytes into a char
            int tmp = ((data[i] & 0xFF) << 8) | ((data[i + 1] & 0xFF) << 0);

            if (tmp < 0x0080) { // 1 byte (0000 0000-0000 007F)
                // lower 7-bits are used
                utf8_buffer[j++] = (byte) (tmp & 0x7F);
            } else if (tmp < 0x0800) { // 2 bytes (0000 0080-0000 07FF)
                // upper 5-bits go into first byte
                utf8_buffer[j++] = (byte) (((tmp & 0x07C0) | 0x3000) >> 6);
                // lower 6-bits go into second byte
                utf8_buffer[j++] = (byte) ((tmp & 0x003F) | 0x0080);
            } else { // 3 bytes (0000 0800-0000 FFFF)
                // upper 4-bits go into first byte
                utf8_buffer[j++] = (byte) ((((tmp & 0xF000) >> 12) | 0x00E0));
                // middle 6-bits go into second byte
                utf8_buffer[j++] = (byte) (((tmp & 0x0FC0) | 0x2000) >> 6);
                // lower 6-bits go into third byte
                utf8_buffer[j++] = (byte) ((tmp & 0x003F) | 0x0080);
            }
        }

        // Trims the work buffer to the j bytes actually written.
        byte[] response = new byte[j];
        System.arraycopy(utf8_buffer, 0, response, 0, j);

        return response;
    }

    /**
     * Decodes an MTLR2_IND into an Object[8]: serial, notify type, lif, requesting name, its
     * encoding byte, client name, its encoding byte and external address. Both names are converted
     * from UCS-2 to UTF-8. The requesting name always has a length byte, while the client name and
     * its length byte are present only when the dcs byte is not 0xFF.
     */
    private void processMtlr2Request(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);

        // MTLR2_IND
        SuplRequest r = SuplRequest.obtain((byte) 32, sessionId, transactionId, null);

        Object[] result = new Object[8];
        result[0] = r.mSerial;

        int notifyType = readInt(buffer, offset);
        offset += 4;
        result[1] = notifyType;
        result[2] = readInt(buffer, offset); // lif
        offset += 4;

        byte dcs = readByte(buffer, offset++);

        String requesting_name = "";
        int requesting_name_len = readByte(buffer, offset++) & 0xff;

        if (requesting_name_len > 0) {
            byte[] req_name_buf = readByteArray(buffer, offset, requesting_name_len);
            offset += requesting_name_len;

            try {
                requesting_name = new String(convertUcs2ToUtf8(req_name_buf), "UTF8");
            } catch (UnsupportedEncodingException e) {
                Log.i(LOG_TAG, "Unsupported Encoding: ", e);
            }
        }
        result[3] = requesting_name;

        result[4] = readByte(buffer, offset++); // req_name_encoding_server

        String client_name = "";
        if (dcs != (byte) 0xFF) {
            // Unlike the requesting name, a length of 0 here still goes through conversion and
            // yields an empty string.
            int client_name_len = readByte(buffer, offset++) & 0xff;

            byte[] client_name_buf = readByteArray(buffer, offset, client_name_len);
            offset += client_name_len;

            try {
                client_name = new String(convertUcs2ToUtf8(client_name_buf), "UTF8");
            } catch (UnsupportedEncodingException e) {
                Log.i(LOG_TAG, "Unsupported Encoding: ", e);
            }
        }
        result[5] = client_name;

        result[6] = readByte(buffer, offset++); // client_name_encoding_server

        String client_ext_addr = "";
        int client_ext_addr_len = readByte(buffer, offset++) & 0xff;

        if (client_ext_addr_len > 0) {
            client_ext_addr = new String(readByteArray(buffer, offset, client_ext_addr_len));
        }
        result[7] = client_ext_addr;

        // Same rule as for MTLR_NOTIFY_IND: only a nonzero notify type stays pending for a status
        // message.
        if (notifyType != 0) {
            synchronized (mRequestsList) {
                mRequestsList.add(r);
            }
        } else {
            r.release();
        }

        mMtlr2Registrants.notifyRegistrants(new AsyncResult(null, result, null));
    }

    /**
     * Matches an MTLR_NOTIFY_STATUS first against a pending MTLR_NOTIFY_IND and then against an
     * MTLR2_IND with the same ids. It publishes that request's serial with the 4-byte status at
     * offset 3. The request is removed and released, so a second status for the same ids is only
     * logged.
     */
    private void processMtlrStatus(Parcel p) {
        byte[] buffer = p.marshall();

        int offset = 1;

        byte sessionId = readByte(buffer, offset++);
        byte transactionId = readByte(buffer, offset++);

        // MTLR_NOTIFY_IND
        SuplRequest r = findAndRemoveRequestFromList(sessionId, transactionId,
                (byte) 19);

        if (r == null) {
            // MTLR2_IND
            r = findAndRemoveRequestFromList(sessionId, transactionId, (byte) 32);
        }

        if (r == null) {
            Log.w(LOG_TAG, "MTLR request doesnot exist! sessiionId: "
                    + sessionId + "transactionId: " + transactionId);
        } else {
            Object[] result = new Object[2];
            result[0] = r.mSerial;
            result[1] = readInt(buffer, offset);

            mMtlrStatusRegistrants.notifyRegistrants(new AsyncResult(null, result, null));
            r.release();
        }

    }

    /**
     * Maps sub-command ids to names for log messages. Any id not listed returns a fixed
     * placeholder.
     */
    static String subCommandIdToString(byte subCommandId) {
        switch (subCommandId) {
            case 4:
                return "WRITE_DB_REQ";
            case 5:
                return "WRITE_DB_RES";
            case 6:
                return "READ_DB_REQ";
            case 7:
                return "READ_DB_RES";
            case 9:
                return "OPEN_SOCK_REQ";
            case 10:
                return "OPEN_SOCK_RES";
            case 30:
                return "TLS_REQ";
            case 31:
                return "TLS_RES";
            case 11:
                return "SOCK_DATA_REQ";
            case 12:
                return "SOCK_DATA_RES";
            case 13:
                return "SOCK_DATA_IND";
            case 14:
                return "CLOSE_SOCK_REQ";
            case 15:
                return "CLOSE_SOCK_RES";
            case 16:
                return "WAP_PUSH_IND";
            case 19:
                return "MTLR_NOTIFY_IND";
            case 20:
                return "MTLR_NOTIFY_RES";
            case 21:
                return "MTLR_NOTIFY_STATUS";
            case 32:
                return "MTLR2_IND";
            case 33:
                return "HTTP_POST_REQ";
            case 34:
                return "HTTP_POST_RES";
            case 36:
                return "STOP_SERVICE";
        }

        return "<unknown subCommandId>";
    }

    private void suplLog(String string) {
        Log.d(LOG_TAG, string);

    }

}
