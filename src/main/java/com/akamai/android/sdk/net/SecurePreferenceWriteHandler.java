package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.akamai.android.sdk.util.AnaUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * This class writes encrypted SharedPreference values in the form SecurePreferenceReadHandler
 * reads: the key encrypted, the value stored as the encrypted "salt&value". Changes are kept in
 * one editor until apply().
 */
public final class SecurePreferenceWriteHandler
{
	private final AkaCryptoHandler mCryptoHandler;
	private final SharedPreferences.Editor mEditor;
	private final SecureRandom mRandom = new SecureRandom();

	public SecurePreferenceWriteHandler(Context context)
	{
		mEditor = AnaUtils.getSDKSharedPreferences(context).edit();
		mCryptoHandler = new AkaCryptoHandler(context.getApplicationContext());
	}

	public SecurePreferenceWriteHandler putString(String key, String value) throws Exception
	{
		// The salt holds no '&', so the reader's split returns the value.
		String salted = Long.toHexString(mRandom.nextLong()) + "&" + value;
		mEditor.putString(encrypt(key.getBytes()), encrypt(salted.getBytes()));
		return this;
	}

	public SecurePreferenceWriteHandler putBoolean(String key, boolean value) throws Exception
	{
		return putString(key, Boolean.toString(value));
	}

	public SecurePreferenceWriteHandler remove(String key) throws Exception
	{
		mEditor.remove(encrypt(key.getBytes()));
		return this;
	}

	public void apply()
	{
		mEditor.apply();
	}

	private String encrypt(byte data[]) throws Exception
	{
		return Base64.encodeToString(
				mCryptoHandler.getCipher(Cipher.ENCRYPT_MODE).doFinal(data), Base64.NO_WRAP);
	}
}
