/*
 * Manages a Firebase Cloud Messaging topic built from the license hash: the device is subscribed
 * while the session handler reports enabled and unsubscribed otherwise, and a topic built from
 * cpCode, when given, is unsubscribed. A missing messaging library, exceptions and
 * NoSuchMethodError are logged, not thrown.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.google.firebase.messaging.FirebaseMessaging;

public class AkaFirebaseHandler {
	public static void subscribeToFCMTopic(String cpCode){
		String hash = AkaSessionHandler.getLicenseHash();
		// An empty hash yields no topic, so nothing is subscribed or unsubscribed.
		if(hash.isEmpty())
			return;

		String topic = "topic-"+hash;
		String cpCodeTopic="";
		if(cpCode !=null && !cpCode.isEmpty())
			cpCodeTopic = "topic-"+cpCode;

		if (!TextUtils.isEmpty(topic)) {
			try {
				if(isClass("com.google.firebase.messaging.FirebaseMessaging")){
					FirebaseMessaging fm = FirebaseMessaging.getInstance();
					if (AkaSessionHandler.isEnabled()){
						fm.subscribeToTopic(topic);
						Logger.dd("AkaSdkLogger-map", "subsToFCMTopic success: " + topic);
					} else {
						fm.unsubscribeFromTopic(topic);
						Logger.dd("AkaSdkLogger-map", "unsubsToFCMTopic success: " + topic);
					}
					// Runs in both branches, e.g. cpCode "123" gives "topic-123", which is only
					// ever unsubscribed.
					if(!cpCodeTopic.isEmpty())
						fm.unsubscribeFromTopic(cpCodeTopic);
				}else
					Logger.d("AkaSdkLogger-map", "subsToFCMTopic failed: " + topic + " : FirebaseMessaging not included");
			} catch (Exception e) {
				Logger.d("AkaSdkLogger-map", "subsToFCMTopic failed: " + topic + " : " + e.getMessage());
			} catch (NoSuchMethodError e) {
				Logger.e("AkaSdkLogger-map",e.getLocalizedMessage());
				Logger.e("AkaSdkLogger-map", "Subscription Failed. Use the firebase-messaging libraries from version 17.3.4");
			}
		}
	}

	/**
	 * Class.forName also initialises the class; only ClassNotFoundException yields false, other
	 * failures propagate.
	 */
	public static boolean isClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

}
