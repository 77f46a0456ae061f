/*
 * Supplies adblib's AdbBase64 with Android's Base64 encoder.
 */
package co.garrebex.fluttv.service.firetv.adblib;

import android.util.Base64;

import com.tananaev.adblib.AdbBase64;

public class AndroidBase64 implements AdbBase64 {
    @Override
    public String encodeToString(byte[] data) {
        // NO_WRAP keeps the encoded output free of line breaks.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
