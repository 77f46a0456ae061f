/*
 * Loads or creates the ADB key pair kept as two files in one directory. readCryptoConfig returns
 * the saved pair only when both files exist and load. writeNewCryptoConfig generates a fresh pair
 * and saves it to the same two file names. Neither method throws: both log the exception and
 * return null, so a caller can read first and generate only when reading yields null.
 */
package co.garrebex.fluttv.service.firetv;

import android.util.Log;

import com.tananaev.adblib.AdbCrypto;

import java.io.File;

import co.garrebex.fluttv.service.firetv.adblib.AndroidBase64;

/**
 * Keeps the ADB key pair in a directory as two files, public.key and private.key.
 */
public final class AdbUtils {
    public static final String PUBLIC_KEY_NAME = "public.key";
    public static final String PRIVATE_KEY_NAME = "private.key";

    private AdbUtils() {
    }

    /**
     * @return the key pair saved in {@code dataDir}, or null when there is none or it cannot be read
     */
    public static AdbCrypto readCryptoConfig(File dataDir) {
        File pubKey = new File(dataDir, PUBLIC_KEY_NAME);
        File privKey = new File(dataDir, PRIVATE_KEY_NAME);
        // Both files must be present; with only one of them no load is tried and the result is
        // null.
        if (!pubKey.exists() || !privKey.exists()) {
            return null;
        }
        try {
            // Any exception while loading, such as an unreadable key, ends in the same null as a
            // missing file.
            return AdbCrypto.loadAdbKeyPair(new AndroidBase64(), privKey, pubKey);
        } catch (Exception e) {
            Log.e("AdbUtils", "readCryptoConfig: " + e.getMessage());
            return null;
        }
    }

    /**
     * Generates a new key pair and saves it in {@code dataDir}.
     *
     * @return the new key pair, or null when it could not be generated or saved
     */
    public static AdbCrypto writeNewCryptoConfig(File dataDir) {
        File pubKey = new File(dataDir, PUBLIC_KEY_NAME);
        File privKey = new File(dataDir, PRIVATE_KEY_NAME);
        try {
            AdbCrypto crypto = AdbCrypto.generateAdbKeyPair(new AndroidBase64());
            // If saving throws, the generated pair is not returned, and the caller gets null
            // exactly as when generation fails.
            crypto.saveAdbKeyPair(privKey, pubKey);
            return crypto;
        } catch (Exception e) {
            Log.e("AdbUtils", "writeNewCryptoConfig: " + e.getMessage());
            return null;
        }
    }
}
