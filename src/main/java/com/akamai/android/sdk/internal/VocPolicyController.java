/*
 * Stores content-display policies from a JSON feed as rows through a content provider and looks
 * them up again for a feed item. storePolicy flattens each named entry's policy list into one row
 * per policy type, using the entry name as the policy id. getPolicy resolves the item's policy id,
 * falling back to the id saved in the SDK shared preferences. It then queries by id and normalized
 * content type, widening to the main type and finally to the "default" type.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.util.AnaUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class VocPolicyController {

    private final static String LOG_TAG = "VocPolicyController";
    private final static String POLICY_NAME = "name";
    private final static String POLICIES = "policies";

    /**
     * Expects objects shaped as a name plus a policies array. A missing name or policies key
     * throws inside the try, so that entry is skipped while rows already inserted for it remain,
     * and the loop goes on to the next entry.
     */
    public void storePolicy(Context context, JSONArray feedPoliciesArray) {
        //store all the policies into db
        for (int i=0; i< feedPoliciesArray.length(); i++) {
            try {
                JSONObject policy = feedPoliciesArray.getJSONObject(i);
                String policyName = policy.getString(POLICY_NAME);

                if (TextUtils.isEmpty(policyName)) {
                    continue;
                }


                JSONArray policiesArray = policy.getJSONArray(POLICIES);
                for(int j=0; j<policiesArray.length();j++) {
                    JSONObject policyObj = policiesArray.getJSONObject(j);
                    VocFeedPolicy feedPolicy = new VocFeedPolicy(policyName, policyObj);

                    // Inner policies without a type are not stored, since lookups match on type.
                    if(TextUtils.isEmpty(feedPolicy.getPolicyType())) {
                        continue;
                    }

                    ContentValues values = new ContentValues();
                    values.put("policyid", feedPolicy.getPolicyId());
                    values.put("policytype", feedPolicy.getPolicyType());
                    values.put("displaywhenoffline", feedPolicy.isDisplayWhenOffline() ? 1 : 0 );
                    // Expiry is written as 0 for every row.
                    values.put("mincontentexpiry", 0);

                    context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEED_POLICY, values);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public VocFeedPolicy getPolicy(Context context, AnaFeedItem feedItem) {
        VocFeedPolicy feedPolicy = null;

        if(feedItem == null) {
            return null;
        }

        String policyId = feedItem.getPolicyId();
        if (TextUtils.isEmpty(policyId)) {
            // An empty preference value still leaves an empty id, which ends the lookup with null
            // just below.
            policyId = getDefaultContentPolicyName(context);
        }

        if(TextUtils.isEmpty(policyId)) {
            return null;
        }

        String contentType = feedItem.getType();
        if(TextUtils.isEmpty(contentType)) {
            return null;
        }

        //get the policy based on the content type and policyId
        contentType = contentType.replaceAll("\\s+","").toLowerCase();
        feedPolicy = getPolicy(context, policyId, contentType);

        // Fallback chain for "video/mp4": try "video/mp4", then "video", then "default". The first
        // hit wins, and null comes back if none match.
        if(feedPolicy == null) {
            // get the default policy based on the main type
            if (contentType.contains("/")) {
                String subType[] = contentType.split("/");
                feedPolicy = getPolicy(context, policyId, subType[0]);
                if(feedPolicy != null) {
                    return feedPolicy;
                }
            }

            feedPolicy = getPolicy(context, policyId, "default");
        }

        return feedPolicy;
    }

    /**
     * Returns the first row matching both id and type, or null when none match or the query
     * throws; the cursor is closed on both paths.
     */
    private VocFeedPolicy getPolicy(Context context, String policyId, String policyType)  {
        VocFeedPolicy feedPolicy = null;
        String selection = "policyid="+getQuotedString(policyId) + " AND "
                + "policytype="+getQuotedString(policyType);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    feedPolicy = new VocFeedPolicy(cursor);
                }
                cursor.close();
            }
        } catch(Exception e) {
            Logger.e("AkaSdkLogger-map", "VocPolicyController: getPolicy: " + e);
            if (cursor != null) cursor.close();
            e.printStackTrace();
        }

        return feedPolicy;
    }

    // quotes a value for the selection, escaping embedded single quotes
    private  String getQuotedString(String str) {
        // Example: a'b becomes 'a''b', and a null value becomes the literal 'null'.
        return "'"+String.valueOf(str).replace("'", "''")+"'";
    }

    private String getDefaultContentPolicyName(Context context) {
        return AnaUtils.getSDKSharedPreferences(context).getString("defaultContentPolicy", "");
    }

}
