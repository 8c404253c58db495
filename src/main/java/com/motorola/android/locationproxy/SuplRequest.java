/*
 * Builds pooled request buffers: obtain takes an instance from a small free list or allocates one,
 * gives it a new serial, and sets the ids and the reply Message. The caller sizes the buffer with
 * setDataCapacity, calls writeHeader, writes fields big-endian, then calls release to return the
 * object to the pool of at most four. onError delivers an exception to the reply Message through
 * AsyncResult.
 */
package com.motorola.android.locationproxy;

import android.os.AsyncResult;
import android.os.Message;

/**
 * {@hide}
 */
class SuplRequest {
    /**
     * Guarded by sSerialMonitor; increments wrap to negative after Integer.MAX_VALUE.
     */
    static int sNextSerial = 0;
    static Object sSerialMonitor = new Object();
    //cmd/size header length = 6
    static int sHeaderLength = 6;
    static int sTailLength = 2;
    private static Object sPoolSync = new Object();
    /**
     * Head of a singly linked free list chained through mNext; sPoolSize counts its entries.
     */
    private static SuplRequest sPool = null;
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 4;
    protected byte mSubCommandId;
    protected byte mSessionId;
    protected byte mTransactionId;

    SuplRequest mNext;
    Message mResult;

    int mSerial; // supl subcommand serial number

    protected byte[] mData;
    int mPosition;

    static SuplRequest obtain(byte request, byte sessionid, byte transaction, Message result) {
        SuplRequest rr = null;

        synchronized (sPoolSync) {
            if (sPool != null) {
                rr = sPool;
                sPool = rr.mNext;
                rr.mNext = null;
                sPoolSize--;
            }
        }

        if (rr == null) {
            rr = new SuplRequest();
        }

        synchronized(sSerialMonitor) {
            rr.mSerial = sNextSerial++;
        }

        rr.mSubCommandId = request;
        rr.mSessionId = sessionid;
        rr.mTransactionId = transaction;
        rr.mResult = result;
        // Pooled objects keep no old buffer, so setDataCapacity must be called before any write.
        rr.mData = null;
        rr.mPosition = 0;

        return rr;
    }

    /**
     * When the pool already holds MAX_POOL_SIZE entries, this object is not linked in and is left
     * for garbage collection.
     */
    void release() {
        mData = null;
        synchronized (sPoolSync) {
            if (sPoolSize < MAX_POOL_SIZE) {
                this.mNext = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }


    private SuplRequest() {
    }


    static void resetSerial() {
        synchronized(sSerialMonitor) {
            sNextSerial = 0;
        }
    }

    void onError(int error) {
        SuplCommandException ret = SuplCommandException.fromSuplErrno(error);

        // With no reply Message, the error is dropped silently.
        if (mResult != null) {
            AsyncResult.forMessage(mResult, null, ret);
            mResult.sendToTarget();
        }
    }

    void setDataCapacity(int dataSize) {
        mData = new byte[dataSize];
    }

    void setDataPosition(int pos) {
        // A position at or beyond the capacity is ignored and the old position kept.
        if(pos<mData.length)
            mPosition=pos;
    }
    byte [] getData() {
        return mData;
    }

    /**
     * The length field is the total buffer length, header included, truncated to 16 bits. For
     * example, capacity 10 gives 0x50, 0x00, 0x0A, then the subcommand, session and transaction
     * ids.
     */
    void writeHeader(){
        writeByte((byte)0x50);
        writeShort((short)(mData.length&0x0000FFFF));
        writeByte(mSubCommandId);
        writeByte(mSessionId);
        writeByte(mTransactionId);
    }

    void writeByte(byte b) {
        mData[mPosition++] = b;
    }

    /**
     * Big-endian: 0x1234 becomes 0x12 then 0x34. Any write past the capacity throws
     * ArrayIndexOutOfBoundsException.
     */
    void writeShort(short s) {
        mData[mPosition++] = (byte)((s>>8) & 0xff);
        mData[mPosition++] = (byte)(s & 0xff);
    }

    void writeInt (int i) {
        mData[mPosition++] = (byte)((i>>24) & 0xff);
        mData[mPosition++] = (byte)((i>>16) & 0xff);
        mData[mPosition++] = (byte)((i>>8) & 0xff);
        mData[mPosition++] = (byte)(i & 0xff);
    }

    void writeByteArray (byte[] b) {
        for(int i = 0; i < b.length; i++){
            mData[mPosition++] = b[i];
        }
    }

}
