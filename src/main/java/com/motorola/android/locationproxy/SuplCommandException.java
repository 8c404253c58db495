package com.motorola.android.locationproxy;

/**
 * A failed SUPL command, carrying the error number that the request ended with.
 */
public class SuplCommandException extends RuntimeException {
    private final int mErrno;

    public SuplCommandException(int errno) {
        super("SUPL command failed, errno " + errno);
        mErrno = errno;
    }

    public int getErrno() {
        return mErrno;
    }

    public static SuplCommandException fromSuplErrno(int errno) {
        return new SuplCommandException(errno);
    }
}
