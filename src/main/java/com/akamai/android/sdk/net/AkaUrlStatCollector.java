/*
 * Shares request statistics across the process. A lazily created singleton forwards each start and
 * end event, with the caller and its AkaUrlStat, to every registered listener in HashSet iteration
 * order.
 */
package com.akamai.android.sdk.net;

import java.util.HashSet;
import java.util.Set;

/**
 * Collector class for url web request information. Container objects (AkaUrlStat)
 * are passed on to any registered listeners
 */
public class AkaUrlStatCollector {
    private static AkaUrlStatCollector instance = null;
    /**
     * Static, so it is shared by all callers. As a HashSet, a listener added twice is stored and
     * notified once, by its equals.
     */
    private static Set<AkaUrlStatListener> listeners = new HashSet<>();

    public static synchronized AkaUrlStatCollector getInstance() {
        if (instance == null) {
            instance = new AkaUrlStatCollector();
        }
        return instance;
    }

    /**
     * Synchronized on the instance, like addListener, so a concurrent registration cannot disturb
     * iteration. Listeners run on the calling thread while the lock is held, so a slow listener
     * delays every other request's events.
     */
    public synchronized void urlReqStart(Object caller, AkaUrlStat urlStat) {
        for (AkaUrlStatListener listener : listeners) {
            listener.onHandleUrlReqStart(caller, urlStat);
        }
    }

    public synchronized void urlReqEnd(Object caller, AkaUrlStat urlStat) {
        for (AkaUrlStatListener listener : listeners) {
            listener.onHandleUrlReqEnd(caller, urlStat);
        }
    }

    public synchronized void addListener(AkaUrlStatListener listener) {
        listeners.add(listener);
    }

    public interface AkaUrlStatListener {
        void onHandleUrlReqStart(Object caller, AkaUrlStat urlStat);

        void onHandleUrlReqEnd(Object caller, AkaUrlStat urlStat);
    }
}
