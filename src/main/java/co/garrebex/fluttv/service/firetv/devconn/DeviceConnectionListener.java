/*
 * Callbacks that each receive the DeviceConnection concerned: one passes received bytes, one
 * returns an AdbCrypto, and four signal connection or stream events.
 */
package co.garrebex.fluttv.service.firetv.devconn;

import com.tananaev.adblib.AdbCrypto;

public interface DeviceConnectionListener {
    /**
     * Only the length bytes starting at offset in data belong to this call.
     */
    void receivedData(DeviceConnection conn, byte[] data, int offset, int length);
    AdbCrypto loadAdbCrypto(DeviceConnection conn);

    void notifyConnectionEstablished(DeviceConnection conn);

    void notifyConnectionFailed(DeviceConnection conn, Exception exc);

    void notifyStreamFailed(DeviceConnection conn, Exception exc);

    void notifyStreamClosed(DeviceConnection conn);
}
