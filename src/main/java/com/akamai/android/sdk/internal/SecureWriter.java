/*
 * Each call reads encryption_enabled afresh and builds a new AkaCryptoHandler for an encrypting
 * cipher, so a changed preference applies from the next call on. encryptContent encrypts a whole
 * byte array at once, while getEncryptedInputStream wraps a stream so bytes are encrypted as the
 * caller reads them.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;

import com.akamai.android.sdk.net.AkaCryptoHandler;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Encrypts cached HTTPS web content with the cipher AkaURLConnection decrypts it with, while
 * encryption_enabled is on (the default); with it off, data passes unchanged.
 */
class SecureWriter {

    private final Context mContext;

    SecureWriter(Context context) {
        mContext = context;
    }

    /**
     * Null only when encryption is off; with it on and no cipher to be had this throws, so no
     * caller gets content back unencrypted.
     */
    private Cipher getCipher() throws IOException {
        if (!AnaUtils.getSDKSharedPreferences(mContext).getBoolean("encryption_enabled", true)) {
            return null;
        }
        Cipher cipher = new AkaCryptoHandler(mContext).getCipher(Cipher.ENCRYPT_MODE);
        if (cipher == null) {
            throw new IOException("No cipher to encrypt content");
        }
        return cipher;
    }

    /**
     * doFinal encrypts all of content in one pass; with encryption off the same array comes back,
     * not a copy.
     */
    byte[] encryptContent(byte[] content) throws Exception {
        Cipher cipher = getCipher();
        return (cipher == null) ? content : cipher.doFinal(content);
    }

    InputStream getEncryptedInputStream(InputStream in) throws IOException {
        Cipher cipher = getCipher();
        return (cipher == null) ? in : new CipherInputStream(in, cipher);
    }
}
