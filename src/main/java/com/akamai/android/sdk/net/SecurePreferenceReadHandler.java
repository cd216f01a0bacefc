package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.akamai.android.sdk.util.AnaUtils;

import javax.crypto.Cipher;

/**
 * This class helps to read encrypted SharedPreference values
 */
final class SecurePreferenceReadHandler 
{
	private final AkaCryptoHandler mCryptoHandler;
	private final SharedPreferences mSharedPreferences;

	SecurePreferenceReadHandler(Context context) 
	{
		mSharedPreferences = AnaUtils.getSDKSharedPreferences(context);
		mCryptoHandler = new AkaCryptoHandler(context.getApplicationContext());
	}

	String getString(String key, String defaultValue) throws Exception 
	{
		// The key is stored encrypted, so a lookup matches only if encrypting the same key gives
		// the same bytes every time.
		String encryptValue = mSharedPreferences.getString(encrypt(key.getBytes()), defaultValue);
		// a value equal to the default is returned as is, anything else is decrypted
		if (!encryptValue.equals(defaultValue)) 
		{
			return stripSalt(decrypt(encryptValue));
		}
		return encryptValue;
	}

	boolean getBoolean(String key, boolean defaultValue) throws Exception 
	{
		// Any stored text other than "true", ignoring case, reads as false.
		return Boolean.parseBoolean(getString(key, Boolean.toString(defaultValue)));
	}

	boolean containsKey(String key) throws Exception 
	{
		return mSharedPreferences.contains(encrypt(key.getBytes()));
	}

	private String stripSalt(String value) 
	{
		// Stored values have the form "salt&value", and the part after the first '&' is returned.
		// For example, "ab12&true" gives "true", "ab12&a&b" gives "a&b" and "ab12&" gives "". Text
		// without '&' throws.
		String dataArray[] = value.split("&", 2);
		return dataArray[1];
	}

	private String decrypt(String data) throws Exception 
	{
		byte ret[] = Base64.decode(data.getBytes(), Base64.NO_WRAP);
		return new String(mCryptoHandler.getCipher(Cipher.DECRYPT_MODE).doFinal(ret));
	}

	private String encrypt(byte data[]) throws Exception
	{
		return Base64.encodeToString(
				mCryptoHandler.getCipher(Cipher.ENCRYPT_MODE).doFinal(data),Base64.NO_WRAP);
	}
}
