package com.motorola.android.locationproxy;

/**
 * A failed SUPL command, carrying the error number that the request ended with.
 */
public class SuplCommandException extends RuntimeException {
    public SuplCommandException(int errno) {
        super("SUPL command failed, errno " + errno);
    }

    public static SuplCommandException fromSuplErrno(int errno) {
        return new SuplCommandException(errno);
    }
}
