/*
 * Maps each notification name to its list of observers. addObserver registers an observer under
 * one name, removeObserver takes it off every name, and postNotification calls each observer of
 * that name in turn with a fresh notification. The concurrent map and copy-on-write lists let
 * registration change while a post is running, without locks.
 */
package com.akamai.mpulse.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers named notifications to the observers registered for that name, on the posting thread.
 */
public class MPNotificationCenter {

    public interface MPNotificationCenterObserver {
        void onNotification(MPNotification notification);
    }

    public static class MPNotification {
        private final String _name;

        public MPNotification(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }

    private static final MPNotificationCenter s_defaultCenter = new MPNotificationCenter();

    private final Map<String, List<MPNotificationCenterObserver>> _observers = new ConcurrentHashMap<>();

    public static MPNotificationCenter defaultCenter() {
        return s_defaultCenter;
    }

    public void addObserver(MPNotificationCenterObserver observer, String name) {
        // computeIfAbsent creates the list for a new name atomically; a null name throws
        // NullPointerException from ConcurrentHashMap.
        List<MPNotificationCenterObserver> list = _observers.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
        // An observer added twice under one name is still called only once per post.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public void removeObserver(MPNotificationCenterObserver observer) {
        // The lists stay in the map even when they become empty, so a later post just walks an
        // empty list.
        for (List<MPNotificationCenterObserver> list : _observers.values()) {
            list.remove(observer);
        }
    }

    public void postNotification(String name) {
        // ConcurrentHashMap.get throws NullPointerException for a null name.
        List<MPNotificationCenterObserver> list = _observers.get(name);
        if (list == null) {
            return;
        }
        MPNotification notification = new MPNotification(name);
        // The loop walks a snapshot of the list, so an observer removed during a post still gets
        // this notification. An exception from one observer propagates and skips the rest.
        for (MPNotificationCenterObserver observer : list) {
            observer.onNotification(notification);
        }
    }
}
