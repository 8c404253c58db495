/*
 * Stand-in for the native part of android.os.Parcel under Robolectric: a parcel unmarshalled from
 * raw bytes keeps a copy of them and marshalls them back; everything else stays Robolectric's.
 */
package stubs;

import android.os.Parcel;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcel;

@Implements(Parcel.class)
public class ShadowRawParcel extends ShadowParcel {
    private static final Map<Long, byte[]> sRawBytes = new ConcurrentHashMap<>();

    @Implementation
    protected static void nativeUnmarshall(long nativePtr, byte[] data, int offset, int length) {
        sRawBytes.put(nativePtr, Arrays.copyOfRange(data, offset, offset + length));
    }

    @Implementation
    protected static byte[] nativeMarshall(long nativePtr) {
        byte[] raw = sRawBytes.get(nativePtr);
        return raw != null ? raw.clone() : ShadowParcel.nativeMarshall(nativePtr);
    }

    @Implementation
    protected static void nativeFreeBuffer(long nativePtr) {
        sRawBytes.remove(nativePtr);
        ShadowParcel.nativeFreeBuffer(nativePtr);
    }
}
