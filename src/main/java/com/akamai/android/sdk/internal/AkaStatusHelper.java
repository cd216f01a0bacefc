/*
 * Builds the status broadcast intents that the SDK sends while syncing. Every factory sets the
 * same action, adds the app's package name as a category and puts one extra that marks the event,
 * either a boolean flag or an int. Each factory then calls setComponentNameifNeeded, which may
 * make the intent explicit by pointing it at the first receiver that matches it. Callers can pass
 * the result straight to sendBroadcast.
 */
package com.akamai.android.sdk.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.akamai.android.sdk.Logger;

import java.util.List;

class AkaStatusHelper {

    public static Intent createCacheSyncStartIntent(Context context){
        Intent intent = new Intent();
        // Because of the package-name category, only receivers whose filter lists this app's
        // package as a category can match the intent.
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START", true);

        setComponentNameifNeeded(context, intent);

        return intent;

    }

    public static Intent createCacheSyncDoneIntent(Context context){
        Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE", true);

        setComponentNameifNeeded(context, intent);

        return intent;
    }

    /**
     * newAvailable is stored as an int under NEW_FEEDS, so receivers must read it with
     * getIntExtra, not as a boolean like the sync flags.
     */
    public static Intent createNewContentIntent(Context context, int newAvailable){
        Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", newAvailable);

        setComponentNameifNeeded(context, intent);

        return intent;
    }

    public static Intent createManifestDownloadedIntent(Context context){
        Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD", true);

        setComponentNameifNeeded(context, intent);

        return intent;
    }

    /**
     * status is passed through unchanged as an int extra, and its meaning is set by the caller.
     */
    public static Intent createCongestionStatusIntent(Context context, int status){
        Intent intent = new Intent();
        intent.addCategory(context.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", status);

        setComponentNameifNeeded(context, intent);

        return intent;
    }


    // From Android O on, implicit broadcasts need an explicit receiver component
    private static void setComponentNameifNeeded(Context context, Intent intent) {
        // Any unexpected error is only logged, and the intent then goes out implicit, just as it
        // does below Android O.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager pm = context.getPackageManager();

                try {
                    // Apps that still target below O keep implicit delivery, so the component is
                    // left unset. If the lookup throws, the code falls through and still resolves
                    // a receiver.
                    ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
                    if(ai != null && ai.targetSdkVersion < Build.VERSION_CODES.O){
                        return;
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    Logger.d("AkaSdkLogger-map", "Package not found ", e);
                }

                // Matching runs on the intent as already built, so the action and category must be
                // set before this call; when several receivers match, only the first is used.
                List<ResolveInfo> resInfos = pm.queryBroadcastReceivers(intent, 0);
                if(resInfos != null && !resInfos.isEmpty()) {
                    if(resInfos.size() > 1){
                        Logger.d("AkaSdkLogger-map", "Multiple VocStatusReceivers, Expecting only one Receiver of the type");
                    }
                    ResolveInfo info = resInfos.get(0);
                    // A match without activityInfo leaves the intent implicit.
                    if(info.activityInfo != null){
                        intent.setComponent(new ComponentName(info.activityInfo.applicationInfo.packageName,
                                info.activityInfo.name));
                    }

                }
            }
        }catch(Exception e){
            Logger.d("AkaSdkLogger-map", "Error extracting component name ", e);
        }
    }



}
