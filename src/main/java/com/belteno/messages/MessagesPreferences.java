/*
 * Holds the messaging plugin's settings in memory, combining read-only values from the bundled
 * MessagesPlugin.properties asset (server URL, test URL, package name, disabled flag) with user
 * values kept in a shared preferences store. The constructor reads the asset, opens the store,
 * registers itself as a change listener and then loads. Callers change values through the chained
 * setters and call save() to persist them. Both save() and any store change end in sendUpdate,
 * which runs the OnUpdatePreferences delegate and sends a local ACTION_UPDATE broadcast.
 */
package com.belteno.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.InputStream;
import java.util.Properties;

public class MessagesPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "MessagesPreferences";
    private static final String PREFERENCES = "navigator.belteno.com.prefs";
    /**
     * Action of the local broadcast sent by sendUpdate; it carries no extras, so a receiver learns
     * only that something changed.
     */
    private static final String ACTION_UPDATE = "MessagesPreferences_UPDATE";
    private static final String URL_KEY = "url";
    private static final String TESTURL_KEY = "testurl";
    private static final String DISABLED_KEY = "disabled";
    private static final String MAILBOX_KEY = "mailbox";
    private static final String TOKEN_KEY = "token";
    private static final String ENABLED_KEY = "enabled";
    private static final String SERVER_OFFSET_KEY = "serverOffset";
    private static final String ACTIVATION_TITLE_KEY = "atitle";
    private static final String ACTIVATION_BODY_KEY = "abody";
    private static final String ACTIVATION_LINK_KEY = "alink";
    private static final String PACKAGENAME_KEY = "package";
    private static final String DEACTIVATION_TITLE_KEY = "dtitle";
    private static final String DEACTIVATION_BODY_KEY = "dbody";
    private static final String DEACTIVATION_LINK_KEY = "dlink";

    private final Context context;
    /**
     * Not final because onSharedPreferenceChanged replaces it with the instance that reported the
     * change.
     */
    private SharedPreferences preferences;
    private final OnUpdatePreferences onUpdate;

    /**
     * These four are filled only from the asset by loadProperties; load() and save() never touch
     * them, so they can't be changed at run time through the store.
     */
    private String shipTestUrl;
    private String url;
    private boolean disabled;
    private String packageName;
    private String mailbox;
    private String token;
    /**
     * Starts true so that with nothing stored, load() leaves the plugin enabled.
     */
    private boolean enabled = true;
    private long serverOffset;
    private String activationMessageTitle;
    private String activationMessageBody;
    private String activationMessageLink;
    private String deactivationMessageTitle;
    private String deactivationMessageBody;
    private String deactivationMessageLink;

    /**
     * Treats null and the empty string alike; a string of only spaces is not blank.
     */
    private boolean blank(String s) {
        return s == null || s.length() == 0;
    }

    public String getShipTestUrl() {
        return shipTestUrl;
    }

    public String getUrl() {
        return url;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getMailbox() {
        return mailbox;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Setters only change the in-memory copy; nothing reaches the store or other listeners until
     * save() is called.
     */
    public MessagesPreferences setMailbox(String mailbox) {
        this.mailbox = mailbox;
        return this;
    }

    public String getToken() {
        return token;
    }

    public MessagesPreferences setToken(String token) {
        this.token = token;
        return this;
    }

    public long getServerOffset() {
        return serverOffset;
    }

    public MessagesPreferences setServerOffset(long serverOffset) {
        this.serverOffset = serverOffset;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MessagesPreferences setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getActivationMessageTitle() {
        return activationMessageTitle;
    }

    public MessagesPreferences setActivationMessageTitle(String activationMessageTitle) {
        this.activationMessageTitle = activationMessageTitle;
        return this;
    }

    public String getActivationMessageBody() {
        return activationMessageBody;
    }

    public MessagesPreferences setActivationMessageBody(String activationMessageBody) {
        this.activationMessageBody = activationMessageBody;
        return this;
    }

    public String getActivationMessageLink() {
        return activationMessageLink;
    }

    public MessagesPreferences setActivationMessageLink(String activationMessageLink) {
        this.activationMessageLink = activationMessageLink;
        return this;
    }

    public String getDeactivationMessageTitle() {
        return deactivationMessageTitle;
    }

    public MessagesPreferences setDeactivationMessageTitle(String deactivationMessageTitle) {
        this.deactivationMessageTitle = deactivationMessageTitle;
        return this;
    }

    public String getDeactivationMessageBody() {
        return deactivationMessageBody;
    }

    public MessagesPreferences setDeactivationMessageBody(String deactivationMessageBody) {
        this.deactivationMessageBody = deactivationMessageBody;
        return this;
    }

    public String getDeactivationMessageLink() {
        return deactivationMessageLink;
    }

    public MessagesPreferences setDeactivationMessageLink(String deactivationMessageLink) {
        this.deactivationMessageLink = deactivationMessageLink;
        return this;
    }

    /**
     * True only when all four hold; for example enabled, not disabled, mailbox "m" but token ""
     * gives false because the token is blank.
     */
    public boolean shouldBeRunning() {
        return  isEnabled() && !isDisabled()
                && !blank(getMailbox()) && !blank(getToken());
    }

    /**
     * The link is optional: a title and body alone are enough.
     */
    public boolean hasActivationMessage() {
        return !blank(activationMessageTitle) && !blank(activationMessageBody);
    }

    public boolean hasDeactivationMessage() {
        return !blank(deactivationMessageTitle) && !blank(deactivationMessageBody);
    }

    /**
     * Creates a new MessagesPreferences backed by the shared preferences of the ApplicationContext.
     * @param context Context
     * @param onUpdate Delegate called whenever the preferences are saved or changed
     */
    public MessagesPreferences(Context context, OnUpdatePreferences onUpdate) {
        this.context = context;
        // A null delegate becomes a no-op so sendUpdate can call it without a check.
        this.onUpdate = onUpdate == null ? () -> { } : onUpdate;
        // Runs after the context field is set, since it reads the assets through it.
        loadProperties();
        final Context applicationContext = context.getApplicationContext();
        // The store keeps its change listeners only weakly, so changes arrive only while this
        // object is still referenced elsewhere.
        preferences = applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_MULTI_PROCESS);
        // A save() from any other MessagesPreferences reaches this one through the store.
        preferences.registerOnSharedPreferenceChangeListener(this);

        // Loading after registering means a change made meanwhile is not lost: either load() sees
        // it or the listener reloads.
        load();
    }

    public MessagesPreferences(Context context) {
        this(context, null);
    }

    private void loadProperties() {
        // A missing or unreadable asset is logged and leaves these fields at their Java defaults
        // (null strings, disabled false); the "/" and "" fallbacks apply only to keys absent from
        // a file that did load.
        try (InputStream in = context.getAssets().open("MessagesPlugin.properties")) {
            final Properties properties = new Properties();
            properties.load(in);
            url = properties.getProperty(URL_KEY, "/");
            // Any value other than true in some letter case, such as "yes", leaves the plugin not
            // disabled.
            disabled = "true".equalsIgnoreCase(properties.getProperty(DISABLED_KEY, "false"));
            shipTestUrl = properties.getProperty(TESTURL_KEY, "/");
            packageName = properties.getProperty(PACKAGENAME_KEY, "");
        }
        catch(Exception e) {
            Log.e(TAG, "Unable to load properties", e);
        }
    }

    public void load() {
        // Each stored value falls back to the field's current value, so an absent key leaves
        // memory unchanged; on a first run with an empty store, enabled stays true, mailbox null
        // and serverOffset 0.
        mailbox = preferences.getString(MAILBOX_KEY, mailbox);
        token = preferences.getString(TOKEN_KEY, token);
        enabled = preferences.getBoolean(ENABLED_KEY, enabled);
        activationMessageTitle = preferences.getString(ACTIVATION_TITLE_KEY, activationMessageTitle);
        activationMessageBody = preferences.getString(ACTIVATION_BODY_KEY, activationMessageBody);
        activationMessageLink = preferences.getString(ACTIVATION_LINK_KEY, activationMessageLink);
        deactivationMessageTitle = preferences.getString(DEACTIVATION_TITLE_KEY, deactivationMessageTitle);
        deactivationMessageBody = preferences.getString(DEACTIVATION_BODY_KEY, deactivationMessageBody);
        deactivationMessageLink = preferences.getString(DEACTIVATION_LINK_KEY, deactivationMessageLink);
        serverOffset = preferences.getLong(SERVER_OFFSET_KEY, serverOffset);
    }

    public void save() {
        final SharedPreferences.Editor editor = preferences.edit();
        // Every user field is written at once; putString with a null value removes that key, after
        // which load() keeps whatever is in memory.
        editor.putString(MAILBOX_KEY, mailbox);
        editor.putString(TOKEN_KEY, token);
        editor.putBoolean(ENABLED_KEY, enabled);
        editor.putString(ACTIVATION_TITLE_KEY, activationMessageTitle);
        editor.putString(ACTIVATION_BODY_KEY, activationMessageBody);
        editor.putString(ACTIVATION_LINK_KEY, activationMessageLink);
        editor.putString(DEACTIVATION_TITLE_KEY, deactivationMessageTitle);
        editor.putString(DEACTIVATION_BODY_KEY, deactivationMessageBody);
        editor.putString(DEACTIVATION_LINK_KEY, deactivationMessageLink);
        editor.putLong(SERVER_OFFSET_KEY, serverOffset);
        // apply() updates the store's memory at once and writes to disk in the background, so a
        // load() triggered by the notification below already reads the new values.
        editor.apply();
        // Notifies directly even when no value changed; when some did, the store also calls
        // onSharedPreferenceChanged on this instance once per changed key, each sending another
        // update.
        sendUpdate();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored: every change reloads all fields and sends a full update.
        preferences = sharedPreferences;
        load();
        sendUpdate();
    }

    private void sendUpdate() {
        // The delegate runs on the calling thread before the broadcast, which reaches only
        // receivers registered with LocalBroadcastManager in this process.
        onUpdate.onUpdatePreferences();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UPDATE));
    }

    /**
     * MessagesService passes one that re-tests the network; it can be called from save() on the
     * caller's thread and from the store's change notification.
     */
    public interface OnUpdatePreferences {
        void onUpdatePreferences();
    }
}
