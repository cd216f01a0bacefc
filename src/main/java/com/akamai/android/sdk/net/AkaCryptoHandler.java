/*
 * Supplies AES/CBC ciphers for cached data, backed by one 16-byte AES key kept Base64-encoded in
 * the SDK shared preferences under "skey". The key is stored XOR-masked with a device-derived salt
 * and unmasked on each read, and the same salt also serves as the cipher IV. When "ks_in_use"
 * marks the stored value as RSA-encrypted under an Android Keystore entry, the next read or store
 * decrypts it, writes the decrypted bytes back and deletes the keystore entry. A decryption
 * failure or vanished entry instead clears the key and starts clearing HTTPS web content.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.util.AnaUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Internal class.<br><br>
 * <p/>
 * Class responsible for managing the encryption of the cached data<br>
 * and the corresponding keys in a secure manner
 */
public class AkaCryptoHandler {
    private static final String LOG_TAG = "AKC";
    /**
     * Static so that every handler instance in the process serializes key creation and migration
     * on the same lock.
     */
    private static final Object sLock = new Object();
    private final Context mContext;

    /**
     * Key, salt and IV length in bytes; 16 bytes gives a 128-bit AES key.
     */
    private final int SHARED_KEY_SZ_BYTES = 16;

    public AkaCryptoHandler(Context context) {
        mContext = context;
    }

    /**
     * Method responsible for getting the cipher object
     *
     * @param mode ENCRYPT_MODE or DECRYPT_MODE
     * @return Cipher Returns a Cipher object. returns null if the cipher cannot be created
     * @throws UnsupportedOperationException
     */
    public Cipher getCipher(int mode) {

        if (mode != Cipher.ENCRYPT_MODE && mode != Cipher.DECRYPT_MODE)
            throw new UnsupportedOperationException("Only mode ENCRYPT and DECRYPT supported");
        Cipher c = null;
        SecretKey secKey = null;
        byte[] key = getKey();
        // Only encryption creates a missing key, so asking for a decrypt cipher with no stored key
        // returns null.
        if (key == null && mode == Cipher.ENCRYPT_MODE) {
            storeKey();
            key = getKey();
        }

        if (key != null) {
            secKey = new SecretKeySpec(key, "AES");
            try {
                c = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                // The IV is rebuilt from generateSalt, which depends only on ANDROID_ID, the
                // package name and a fixed string. A decrypt cipher therefore gets the same IV the
                // encrypt cipher used, without the IV being stored.
                byte[] ivBytes = generateSalt();
                IvParameterSpec ivParams = new IvParameterSpec(ivBytes);

                c.init(mode, secKey, ivParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return c;

    }

    /**
     * Creates a key only when "skey" is empty, so repeated calls keep the first key; otherwise it
     * migrates an RSA-wrapped key if one is in use. If generateKey fails, saltedKey returns null
     * and nothing is written, leaving getKey to return null.
     */
    void storeKey() {
        synchronized (sLock) {
            String encKey = null;
            SharedPreferences sp = AnaUtils.getSDKSharedPreferences(mContext);
            encKey = sp.getString("skey", null);

            if (TextUtils.isEmpty(encKey)) {
                byte[] encryptableBytes = generateKey();
                // The stored value is the raw key XOR salt, and getKey XORs it with the same salt
                // again. Since (k ^ s) ^ s = k (for example 0x3C ^ 0x41 = 0x7D and 0x7D ^ 0x41 =
                // 0x3C), reads recover the raw key.
                byte[] saltedBytes = saltedKey(encryptableBytes, generateSalt());

                if (saltedBytes != null) {
                    SharedPreferences.Editor e = sp.edit();
                    encKey = Base64.encodeToString(saltedBytes, Base64.NO_WRAP);
                    e.putString("skey", encKey);
                    e.apply();
                }
            } else if (isUsingRSAKeys()) {
                byte[] base64DecodedBytes = Base64.decode(encKey.getBytes(), Base64.NO_WRAP);
                PrivateKey pK = getRSAPrivateKey();
                byte[] decodedBytes;
                try {
                    Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    c.init(Cipher.DECRYPT_MODE, pK);
                    decodedBytes = c.doFinal(base64DecodedBytes);
                    deleteRSAKeyAndStoreSaltedKey(decodedBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("AkaSdkLogger-map", LOG_TAG + ": Clear existing keys");
                    removeRSAKeys(true);
                }
            }
        }

    }

    /**
     * Resets the keystore flag, optionally drops "skey" and starts clearing HTTPS web content on
     * its own thread, then deletes the keystore entry. With "skey" gone, the next encrypt cipher
     * request creates a new key.
     */
    private void removeRSAKeys(boolean removeSKey) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("ks_in_use", false);
        if (removeSKey) {
            e.remove("skey");

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AnaFeedController.clearHttpsWebContent(mContext);
                }
            }).start();
        }
        e.apply();

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(RSA_KEY_ALIAS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes the RSA-decrypted bytes unchanged as the new "skey" and clears the flag. Later reads
     * XOR them with the salt exactly as the RSA path in getKey does, so both paths yield the same
     * key.
     */
    private void deleteRSAKeyAndStoreSaltedKey(byte[] decodedBytes) {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(mContext);
        SharedPreferences.Editor e = sp.edit();

        String encKey = Base64.encodeToString(decodedBytes, Base64.NO_WRAP);

        e.putString("skey", encKey);
        e.putBoolean("ks_in_use", false);
        e.apply();

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(RSA_KEY_ALIAS);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static final String RSA_KEY_ALIAS = "aK@mA!";

    private PrivateKey getRSAPrivateKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (!keyStore.containsAlias(RSA_KEY_ALIAS))
                return null;

            KeyStore.PrivateKeyEntry rsaEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(RSA_KEY_ALIAS, null);
            return rsaEntry.getPrivateKey();
        } catch (Exception e) {
            Logger.e("AkaSdkLogger-map", LOG_TAG + ": Unable to get private key.");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only when the flag is set and the keystore still holds the alias. A set flag with a
     * missing alias removes all key state before returning false, and a keystore error returns
     * false without changes.
     */
    private boolean isUsingRSAKeys() {

        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(mContext);
        if (sp.getBoolean("ks_in_use", false)) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                boolean b = keyStore.containsAlias(RSA_KEY_ALIAS);
                if (!b) {
                    Logger.e("AkaSdkLogger-map", LOG_TAG + ": KS purged...clear existing keys");
                    removeRSAKeys(true);
                }
                return b;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the unmasked key, or null when none is stored or an RSA-wrapped key cannot be
     * decrypted.
     */
    private byte[] getKey() {
        SharedPreferences sp = AnaUtils.getSDKSharedPreferences(mContext);
        String encKey = sp.getString("skey", null);
        byte[] decodedBytes = null;
        if (!TextUtils.isEmpty(encKey)) {
            synchronized (sLock) {
                if (isUsingRSAKeys()) {
                    byte[] base64DecodedBytes = Base64.decode(encKey.getBytes(), Base64.NO_WRAP);
                    PrivateKey pK = getRSAPrivateKey();
                    try {
                        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        c.init(Cipher.DECRYPT_MODE, pK);
                        decodedBytes = c.doFinal(base64DecodedBytes);
                        deleteRSAKeyAndStoreSaltedKey(decodedBytes);
                        return saltedKey(decodedBytes, generateSalt());
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.e("AkaSdkLogger-map", LOG_TAG + ": Clear existing keys");
                        removeRSAKeys(true);
                    }
                    return null;
                }
            }

            //didn't delete the keys.. continue..
            encKey = sp.getString("skey", null);

            if (!TextUtils.isEmpty(encKey)) {
                decodedBytes = Base64.decode(encKey.getBytes(), Base64.NO_WRAP);
                return saltedKey(decodedBytes, generateSalt());
            }
        }
        return null;
    }

    /**
     * XORs each key byte with the salt byte at the same position into a fresh 16-byte array; a
     * null on either side gives null.
     */
    private byte[] saltedKey(byte[] decodedBytes, byte[] saltString) {
        if (decodedBytes == null || saltString == null) {
            return null;
        }

        byte[] saltedByte = new byte[SHARED_KEY_SZ_BYTES];

        for (int i = 0; i < decodedBytes.length; i++) {
            saltedByte[i] = (byte) (decodedBytes[i] ^ saltString[i]);
        }

        return saltedByte;
    }

    private byte[] generateKey() {
        try {
            SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(SHARED_KEY_SZ_BYTES * 8, rand);
            SecretKey key = keyGen.generateKey();

            return key.getEncoded();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Encodes the unique string with the platform default charset and keeps at most its first 16
     * bytes, zero-padding when it is shorter.
     */
    private byte[] generateSalt() {
        String rawStr = generateUniqueString();

        byte[] rawBytes = rawStr.getBytes();
        byte[] saltBytes = new byte[SHARED_KEY_SZ_BYTES];

        int residue = rawBytes.length < SHARED_KEY_SZ_BYTES ? rawBytes.length : SHARED_KEY_SZ_BYTES;
        System.arraycopy(rawBytes, 0, saltBytes, 0, residue);

        return saltBytes;
    }

    /**
     * Joins ANDROID_ID, the package name and a fixed suffix, then keeps the first 16 chars. Even
     * positions stay unchanged and odd positions get their two bytes swapped, so 'a' (0x0061)
     * becomes 0x6100. The same inputs give the same result.
     */
    private String generateUniqueString() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String random = "SALT_PLACEHOLDER";
        String salt = androidId + mContext.getPackageName() + random;
        char[] saltChar = new char[SHARED_KEY_SZ_BYTES];

        for (int i = 0; i < SHARED_KEY_SZ_BYTES; i++) {
            if ((i & 1) == 0) {
                saltChar[i] = salt.charAt(i);
            } else {
                saltChar[i] = (char)Character.reverseBytes(salt.charAt(i));
            }
        }

        return new String(saltChar);
    }
}
