/*
 * Runs one background sync as a WorkManager Worker. doWork checks the network first. It then runs
 * a full sync (web analytics upload, config fetch, then cache sync) when config sync is allowed
 * for the incoming notification or the allowConfigSync input flag is set, and a cache sync alone
 * otherwise. A cache sync runs only if the SDK is enabled and the download policy allows it; it
 * broadcasts a start intent, records the fill time, downloads segment metadata, parses it into the
 * feed table only when that download succeeds, downloads web content and then broadcasts
 * completion. Each ICacheSyncController step hands its work to a downloader, the parser or the
 * config handler.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AkaSyncController extends Worker implements ICacheSyncController{
	public static final String LOG_TAG = "AkaSyncController";
	/**
	 * These keys are read from the worker's input Data in doWork; a missing notification comes
	 * back null, and a missing allowConfigSync defaults to false.
	 */
	static final String NOTIFICATION = "Notification";
	static final String ALLOW_CONFIG_SYNC = "allowConfigSync";

	private final AkaWebContentDownloader mWebContentDownloader;
	private final AkaSegmentManifestDownloader mSegmentManifestDownloader;
	private final AnaDownloadPolicyManager mDownloadPolicyManager;
	
    private Context mContext = null;

	/**
	 * @param context     The application context
	 * @param workerParams additional parameters
	 */
	public AkaSyncController(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		mContext=context;
  		mWebContentDownloader = new AkaWebContentDownloader(mContext);
		// The manifest downloader comes from getInstance, while the other two helpers are created
		// fresh for each worker.
		mSegmentManifestDownloader = AkaSegmentManifestDownloader.getInstance(mContext);
		mDownloadPolicyManager = new AnaDownloadPolicyManager(mContext);
	}


	@NonNull
	@Override
	public ListenableWorker.Result doWork() {
		Data data = getInputData();
		String notification = data.getString(NOTIFICATION);
		boolean allowConfigSync = data.getBoolean(ALLOW_CONFIG_SYNC, false);
		try {
			if(!mDownloadPolicyManager.isNetworkAvailable()){
				Logger.e("AkaSdkLogger-map", "AkaSyncController: No network available");
				return ListenableWorker.Result.failure();
			}

			if (AkaConfigHandler.isConfigSyncAllowed(mContext, notification) || allowConfigSync) {
				Logger.d("AkaSdkLogger-map", "AkaSyncController: Performing Full sync");
				fullSync();
			} else {
				Logger.d("AkaSdkLogger-map", "AkaSyncController: Performing Cache sync");
				cacheSync();
			}
			return ListenableWorker.Result.success();
		} catch (Exception t){
			Logger.e("AkaSdkLogger-map", "AkaSyncController", t);
		}
		return ListenableWorker.Result.failure();
	}


	private void fullSync(){
        AkaWebAnalyticsHandler.sendWebAnalytics(mContext);
		getConfig();
		cacheSync();
	}

	private void cacheSync() {

		if (!AkaSessionHandler.isEnabled()) {
			Logger.e("AkaSdkLogger-map", "AkaSyncController: sync: SDK is not active");
			return;
		}

		// Check Download Policy
		int policyStatus = mDownloadPolicyManager.isDownloadPermitted();
		if(policyStatus == AnaDownloadPolicyManager.POLICY_OK) {
			mContext.sendBroadcast(AkaStatusHelper.createCacheSyncStartIntent(mContext));
			// last_cache_fill is stamped before any download, so it records when a permitted fill
			// started even if the downloads then fail.
			updateCacheTime(System.currentTimeMillis());
			// Sync
			if (downloadMetadata()) {
				parseManifestAndInsertToDb();
			}
			downloadWebContent();

			mContext.sendBroadcast(AkaStatusHelper.createCacheSyncDoneIntent(mContext));
		} else {
			Logger.dd("AkaSdkLogger-map", "AkaSyncController: fullSync, policy failure: "
					+ AnaDownloadPolicyManager.valueOf(policyStatus));
		}
	}

	@Override
	public boolean downloadMetadata(){
		return mSegmentManifestDownloader.downloadMetaData();
	}

	@Override
	public void downloadWebContent(){
		mWebContentDownloader.downloadWebContent();
	}

	@Override
	public void parseManifestAndInsertToDb(){
		AkaSegmentManifestParser parser = new AkaSegmentManifestParser(mContext);
		parser.parseManifestAndInsertToDb();
	}

	@Override
	public void getConfig(){

		// Config errors are only printed, so fullSync still goes on to cacheSync; a null config
		// skips updateConfig.
		try {
			AkaConfigHandler configHandler = new AkaConfigHandler(mContext);
			JSONObject obj = configHandler.getConfig();
			if (obj != null) {
				configHandler.updateConfig(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void updateCacheTime(long ts) {
		SharedPreferences sp = AnaUtils.getSDKSharedPreferences(mContext);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("last_cache_fill",ts);
		editor.apply();
	}

}
