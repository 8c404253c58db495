/*
 * Keeps eight registrant lists, one for each kind of request from the location process, and lets
 * one handler join several of them with a single bit mask. The lists are protected, for subclasses
 * to use.
 */
package com.motorola.android.locationproxy;

import android.content.Context;
import android.os.Handler;
import android.os.RegistrantList;

/**
 * Keeps the handlers registered for each kind of request from the location process.
 */
public abstract class BaseSuplCommands {
    protected Context mContext;

    protected RegistrantList mOpenSocketRegistrants = new RegistrantList();
    protected RegistrantList mSocketDataRegistrants = new RegistrantList();
    protected RegistrantList mCloseSocketRegistrants = new RegistrantList();
    protected RegistrantList mTlsRegistrants = new RegistrantList();
    protected RegistrantList mMtlrRegistrants = new RegistrantList();
    protected RegistrantList mMtlrStatusRegistrants = new RegistrantList();
    protected RegistrantList mMtlr2Registrants = new RegistrantList();
    protected RegistrantList mHttpRegistrants = new RegistrantList();

    public BaseSuplCommands(Context context) {
        mContext = context;
    }

    public void registerForSuplRequest(Handler h, int what, Object obj) {
        // The order of this array sets each list's bit: index i answers to bit 1 << i. It must
        // therefore follow the mask documented on ISuplCommands, from open socket at 1 to HTTP
        // post at 128.
        RegistrantList[] lists = {mOpenSocketRegistrants, mSocketDataRegistrants,
                mCloseSocketRegistrants, mTlsRegistrants, mMtlrRegistrants,
                mMtlrStatusRegistrants, mMtlr2Registrants, mHttpRegistrants};
        for (int i = 0; i < lists.length; i++) {
            // Only the eight low bits are checked, so bits from 256 up are ignored.
            int bit = 1 << i;
            if ((what & bit) != 0) {
                // Each registrant is added with its own bit as what, not the whole mask. For
                // example, what = 16 | 32 gives the MTLR list what 16 and the MTLR status list
                // what 32.
                lists[i].add(h, bit, obj);
            }
        }
    }
}
