/*
 * Collects finished beacons and posts them in batches on a background thread. addBeacon marks each
 * beacon taken, and if collection is running and accept passes it, puts it in _batch. The first
 * beacon added to an empty batch schedules sendBatch after BATCH_DELAY_MS. sendBatch takes the
 * whole batch, builds one JSON body and POSTs it, and listeners hear of every beacon taken on the
 * adding thread. The unfinished map is kept only by callers through the add, get and remove
 * methods. stop empties both collections.
 */
package com.akamai.mpulse.core.collection;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaHttpHelper;
import com.akamai.mpulse.core.beacons.MPBeacon;
import com.akamai.mpulse.core.collection.events.MPBeaconCollectorEventListener;
import com.akamai.mpulse.core.collection.events.MPBeaconCollectorEventObject;
import com.akamai.mpulse.core.config.MPConfig;
import com.akamai.mpulse.core.config.MPConfigPageParams;
import com.akamai.mpulse.core.demographics.MPDemographicsBase;
import com.akamai.mpulse.core.filter.MPFilterManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Takes finished beacons, applies the filters and the config's network request option, and sends
 * what passes in batches to the config's beacon URL. Also holds the unfinished network request
 * beacons, keyed by their connection.
 */
public class MPBeaconCollector
{
    private static final String LOG_TAG = "MPBeaconCollector";
    /**
     * Beacons taken within this time of the first one of a batch go out with it.
     */
    private static final long BATCH_DELAY_MS = 1000;
    /**
     * Used for both the connect timeout and the read timeout of each POST, so one send can wait up
     * to 15 s for each.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final MPBeaconCollector s_instance = new MPBeaconCollector();

    /**
     * Keys are the callers' connection objects, compared by their equals and hashCode; every
     * access synchronizes on this map.
     */
    private final Map<Object, MPBeacon> _unfinishedBeacons = new HashMap<Object, MPBeacon>();
    private final Set<MPBeaconCollectorEventListener> _listeners = new CopyOnWriteArraySet<MPBeaconCollectorEventListener>();
    /**
     * Guarded by its own monitor; it is emptied only by sendBatch and stop.
     */
    private final List<MPBeacon> _batch = new ArrayList<MPBeacon>();
    /**
     * One thread means batches are posted one at a time in the order they were scheduled. Daemon,
     * so a pending send does not keep the process alive.
     */
    private final ScheduledExecutorService _sender = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "MPulseBeacons");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Read in addBeacon and again in sendBatch, so a stop between the two drops the batch.
     */
    private volatile boolean _running = false;

    public static MPBeaconCollector sharedInstance()
    {
        return s_instance;
    }

    public void addEventListener(MPBeaconCollectorEventListener listener)
    {
        _listeners.add(listener);
    }

    public void start()
    {
        // Only sets the flag. A beacon added before this is marked as taken but never queued, and
        // adding it again does nothing.
        _running = true;
    }

    /**
     * Stops collection; unsent and unfinished beacons are dropped.
     */
    public void stop()
    {
        // Cleared before the batch, so an already scheduled send that runs afterwards returns
        // without posting.
        _running = false;
        synchronized (_batch)
        {
            _batch.clear();
        }
        synchronized (_unfinishedBeacons)
        {
            _unfinishedBeacons.clear();
        }
    }

    /**
     * Takes a finished beacon once; later calls with the same beacon do nothing. Listeners hear of
     * every beacon taken, also of those the filters keep back.
     */
    public void addBeacon(MPBeacon beacon)
    {
        if (beacon == null)
            return;
        // Locking on the beacon makes check-and-mark atomic, so of two threads adding the same
        // beacon only one goes on.
        synchronized (beacon)
        {
            if (beacon.addedToCollector())
                return;
            beacon.setAddedToCollector(true);
        }
        if (_running && accept(beacon))
        {
            synchronized (_batch)
            {
                _batch.add(beacon);
                // A size of 1 means the batch was empty, so each batch has one scheduled send.
                // Beacons added at 0 s, 0.4 s and 0.9 s go out in one POST at about 1 s; one added
                // at 1.2 s starts a new batch sent near 2.2 s.
                if (_batch.size() == 1)
                {
                    _sender.schedule(new Runnable() {
                        @Override
                        public void run() {
                            sendBatch();
                        }
                    }, BATCH_DELAY_MS, TimeUnit.MILLISECONDS);
                }
            }
        }
        for (MPBeaconCollectorEventListener listener : _listeners)
        {
            try
            {
                // Each listener gets its own event object. An exception from one is logged and
                // does not stop the others.
                listener.beaconAdded(new MPBeaconCollectorEventObject(this, beacon));
            }
            catch (Exception e)
            {
                Logger.e(Logger.MPULSE_SDK_TAG, LOG_TAG + " Collector listener caused an exception", e);
            }
        }
    }

    /**
     * Network request beacons: none under NONE, none a black list matches, and under MATCH only
     * those a white list matches. Every beacon sent gets its view group from the view group filters.
     */
    private boolean accept(MPBeacon beacon)
    {
        MPFilterManager filterManager = MPConfig.sharedInstance().getFilterManager();
        // Without a filter manager every beacon is queued and no view group filter runs.
        if (filterManager == null)
            return true;
        if (beacon.isNetworkRequest())
        {
            MPConfigPageParams pageParams = MPConfig.sharedInstance().getConfig();
            MPConfigPageParams.NetworkRequestFilterOptions option = (pageParams == null)
                    ? MPConfigPageParams.NetworkRequestFilterOptions.ALL : pageParams.getNetworkRequestFilterOptions();
            if (option == MPConfigPageParams.NetworkRequestFilterOptions.NONE)
                return false;
            // Black lists are checked first, so a beacon that both a black list and a white list
            // match is still dropped.
            if (filterManager.matchUserBlackListFilter(beacon) || filterManager.matchBlackListFilter(beacon))
                return false;
            // Under ALL the white list result does not matter; under MATCH a beacon that neither
            // white list matches is dropped.
            boolean whiteListed = filterManager.matchUserWhiteListFilter(beacon) || filterManager.matchWhiteListFilter(beacon);
            if (option == MPConfigPageParams.NetworkRequestFilterOptions.MATCH && !whiteListed)
                return false;
        }
        filterManager.matchViewGroupNameFilter(beacon);
        return true;
    }

    /**
     * Posts the batch as JSON: key, session, library, device and the beacons' fields. Without a
     * beacon URL (no config) the batch is dropped.
     */
    private void sendBatch()
    {
        List<MPBeacon> beacons;
        synchronized (_batch)
        {
            // Copying and clearing under the lock lets new beacons start the next batch, and
            // schedule its send, while this one is posted.
            beacons = new ArrayList<MPBeacon>(_batch);
            _batch.clear();
        }
        MPConfig config = MPConfig.sharedInstance();
        String beaconURL = config.getBeaconURL();
        // An empty list here means stop cleared the batch after the send was scheduled.
        if (!_running || beacons.isEmpty())
            return;
        if (beaconURL == null)
        {
            Logger.w(Logger.MPULSE_SDK_TAG, LOG_TAG + " No beacon URL without a config, dropping " + beacons.size() + " beacon(s)");
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            JSONObject body = new JSONObject();
            body.put("api_key", config.getAPIKey());
            body.put("session_id", config.getSessionID());
            body.put("library", config.getLibraryName());
            MPDemographicsBase demographics = MPDemographicsBase.sharedInstance();
            if (demographics != null)
            {
                JSONObject device = new JSONObject();
                // putOpt leaves out null values, so missing demographics are absent from the JSON;
                // latitude and longitude are always present, 0 without a location.
                device.putOpt("connection_type", demographics.getConnectionType());
                device.put("latitude", (double) demographics.getLatitude());
                device.put("longitude", (double) demographics.getLongitude());
                device.putOpt("os_version", demographics.getOSVersion());
                device.putOpt("app_version", demographics.getApplicationVersion());
                device.putOpt("device_type", demographics.getDeviceType());
                device.putOpt("model", demographics.getDeviceModel());
                device.putOpt("carrier", demographics.getCarrierName());
                device.putOpt("manufacturer", demographics.getDeviceManufacturer());
                body.put("device", device);
            }
            JSONArray array = new JSONArray();
            for (MPBeacon beacon : beacons)
            {
                // A JSONException from any beacon lands in the catch below, and the whole batch is
                // lost.
                array.put(beacon.toJSON());
            }
            body.put("beacons", array);

            connection = (HttpURLConnection) new URL(beaconURL).openConnection();
            connection.setRequestProperty(AkaHttpHelper.SDK_LOGGING_IDENTIFIER, "false");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The stream is closed before the response code is read.
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // Any status, errors included, is only logged; sent beacons are never retried.
            int responseCode = connection.getResponseCode();
            Logger.dd(Logger.MPULSE_SDK_TAG, LOG_TAG + " Sent " + beacons.size() + " beacon(s): HTTP " + responseCode);
        }
        catch (Exception e)
        {
            Logger.w(Logger.MPULSE_SDK_TAG, LOG_TAG + " Sending " + beacons.size() + " beacon(s) failed", e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * A copy, so that callers may remove entries while they walk it.
     */
    public Map getUnfinishedBeacon()
    {
        synchronized (_unfinishedBeacons)
        {
            // Removing entries from the copy leaves the collector's map unchanged;
            // removeUnfinishedBeaconForKey removes a beacon from the map itself.
            return new HashMap<Object, MPBeacon>(_unfinishedBeacons);
        }
    }

    public void addUnfinishedBeacon(Object connection, MPBeacon beacon)
    {
        synchronized (_unfinishedBeacons)
        {
            // A second beacon under the same connection replaces the first.
            _unfinishedBeacons.put(connection, beacon);
        }
    }

    public MPBeacon getUnfinishedBeaconForKey(Object connection)
    {
        synchronized (_unfinishedBeacons)
        {
            return _unfinishedBeacons.get(connection);
        }
    }

    public void removeUnfinishedBeaconForKey(Object connection)
    {
        synchronized (_unfinishedBeacons)
        {
            _unfinishedBeacons.remove(connection);
        }
    }

    public void removeUnfinishedBeacon(MPBeacon beacon)
    {
        synchronized (_unfinishedBeacons)
        {
            // values().remove takes out only the first entry holding this beacon, so a beacon
            // stored under two keys keeps one entry.
            _unfinishedBeacons.values().remove(beacon);
        }
    }
}
