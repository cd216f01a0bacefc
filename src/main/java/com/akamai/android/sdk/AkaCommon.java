package com.akamai.android.sdk;

import android.content.Context;

import com.akamai.android.AkaOptions;
import com.akamai.android.AkaPushNotificationHandler;
import com.akamai.android.AkaStreamHandler;
import com.akamai.android.components.Component;
import com.akamai.android.components.ComponentDiscovery;
import com.akamai.android.components.ComponentInfo;
import com.akamai.android.components.ComponentRegistrar;
import com.akamai.android.components.ComponentRuntime;
import com.akamai.android.exception.MainComponentsMissingException;
import com.akamai.android.exception.MissingDependencyException;
import com.akamai.android.sdk.net.AkaDefHttpProtocolBinder;
import com.akamai.android.validation.Preconditions;

import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the core class common to all SDKs, implementing the
 * {@link AkaPushNotificationHandler} interface.
 */
public class AkaCommon implements AkaPushNotificationHandler {
    /**
     * Name written to the initialization log together with the version string.
     */
    private static final String COMPONENT_NAME = "com.akamai.android.aka_common";
    // Guardian object used to take a lock while we retrieve the
    // instance and
    // components from other components
    private static final Object lock = new Object();

    // Common instance
    private static AkaCommon instance = null;

    // true if all components were initialized properly
    private static boolean initialized = false;

    // true while a discovery thread has not yet finished its pass
    private static boolean discovering = false;

    // References to other components
    private static List<ComponentRegistrar> components = null;
    //Used to listen for initialization completion of AkaCommon
    private static Set<AkaCommonInitialization> listeners = new HashSet<>();
    //Context
    private static Context context = null;

    /**
     * Assigned only by the discovery thread, under lock. It stays null until discovery builds the
     * runtime without throwing.
     */
    ComponentRuntime runtime = null;

    /**
     * Returns the URL stream handler of the component with the highest priority
     * that can handle the given protocol.
     *
     * @param protocol protocol of the stream
     * @return the stream handler, or null if no component handles it
     */
    public URLStreamHandler getUrlStreamHandler(String protocol) {
        ComponentRuntime componentRuntime = this.runtime;
        // A null runtime means discovery has not finished or has failed, so no handler can be
        // chosen.
        if(componentRuntime == null){
            Logger.e(Logger.COMMON_TAG, "AkaCommon componentRuntime is NULL");
            return null;
        } else {
            try {
                AkaStreamHandler streamHandler = null;
                //Getting a handler from any of the SDK
                String sdkName = null;
                // Among the components that return a handler for this protocol, the highest
                // getStreamHandlerPriority wins. On a tie the strict comparison keeps the first
                // one met in map iteration order.
                for (Map.Entry<Class<?>, Component<?>> component : componentRuntime.getComponents().entrySet()) {
                    if (runtime.get(component.getKey()) instanceof AkaStreamHandler) {
                        AkaStreamHandler extStreamHandler = (AkaStreamHandler) runtime.get(component.getKey());
                        if (extStreamHandler.getUrlStreamHandler(protocol) != null) {
                            if (streamHandler == null) {
                                sdkName = component.getKey().getName();
                                streamHandler = extStreamHandler;
                            } else if (streamHandler.getStreamHandlerPriority() < extStreamHandler.getStreamHandlerPriority()) {
                                sdkName = component.getKey().getName();
                                streamHandler = extStreamHandler;
                            }
                        }
                    }
                }
                if(streamHandler == null) {
                    Logger.d(Logger.COMMON_TAG, "AkaCommon No external URL handler to handle http/s stream");
                    return null;
                }
                if(sdkName != null){
                    Logger.d(Logger.COMMON_TAG, "External Url Stream handler to handle http/s stream: "+sdkName);
                }
                // The winner is asked again here, so a component that builds a new handler per
                // call (as AkaMap does) returns a fresh one.
                return streamHandler != null ? streamHandler.getUrlStreamHandler(protocol) : null;
            } catch (Exception e) {
                Logger.e(Logger.COMMON_TAG, "AkaCommon Exception - "+e.getMessage());
                return null;
            }
        }
    }

    /**
     * <p>
     * Used to get AkaCommon instance. You must call
     * {@link #initialize(Context)} once before calling this method to get AkaCommon.
     * If you didn't call {@link #initialize(Context)}, component's won't be available
     * </p>
     *
     * @see #initialize(Context)
     * @return AkaCommon object
     */
    public static synchronized AkaCommon getInstance() {
        // The lock is taken on top of the synchronized modifier so that this call also waits for
        // the discovery thread.
        synchronized (lock) {
            if (null == instance) {
                Logger.e(Logger.COMMON_TAG, "AkaCommon is not yet " +
                    "initialized.. Make sure to call AkaCommon.initialize(Context) first.");
            } else if (!initialized && context != null) {
                Logger.e(Logger.COMMON_TAG, "AkaCommon " +
                    "initialization is not yet complete. Reinitializing");
                return initialize(context);
            }
            // Callers that never called initialize get a bare instance whose runtime is null. That
            // instance is not stored.
            return instance != null ? instance : new AkaCommon();
        }
    }

    /**
     * <p>
     * Used to initialize AkaCommon. Returns the existing instance directly if it
     * is already initialized.
     * </p>
     *
     * @param context The contextual data needed by AkaCommon.
     */
    public static synchronized AkaCommon initialize(final Context context) {
        synchronized (lock) {
            // Once discovery has succeeded, or while it runs, later calls return the same instance
            // and ignore the given context.
            if (instance != null && (initialized || discovering)) {
                return instance;
            } else {
                // The application context is preferred so the static field does not keep a
                // shorter-lived context. The given context is used only when it has none.
                if (context.getApplicationContext() == null) {
                    AkaCommon.context = context;
                } else {
                    AkaCommon.context = context.getApplicationContext();
                }
                // Returns before discovery finishes. Components become available only after the
                // background thread sets initialized.
                instance = new AkaCommon(AkaCommon.context);
            }
            return instance;
        }
    }

    /**
     * Creates an AkaCommon instance without any components.
     */
    private AkaCommon() {
    }

    /**
     * Used for initialization of AkaCommon instance. Uses internally
     * ComponentDiscovery to retreive list of components.
     *
     * @param context Application context
     */
    private AkaCommon(final Context context) {
        synchronized (lock) {
            Logger.d(Logger.COMMON_TAG, "Initialized" +
                new ComponentInfo(COMPONENT_NAME, "20.41.11").toString());
            discovering = true;
            // Discovery runs on its own thread but needs the same lock. It therefore waits until
            // initialize returns and the lock is released.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized(lock) {
                        try {
                            List<ComponentRegistrar> discoveredComponents =
                                ComponentDiscovery.forContext(context).discoverComponents();
                            // components is set before the runtime is built, so it can be non-null
                            // even when construction below throws.
                            components = discoveredComponents;
                            // Options and context are passed to the runtime as components in their
                            // own right, alongside the discovered ones.
                            AkaOptions options = AkaOptions.fromContext(context);
                            // Create the dependency graph
                            runtime =
                                new ComponentRuntime(
                                    discoveredComponents,
                                    Component.of(options, AkaOptions.class),
                                    Component.of(context, Context.class));
                            // Reached only when the runtime was built without an exception.
                            initialized = true;
                            // App connections now go through the components' stream handlers.
                            AkaDefHttpProtocolBinder.init();
                        } catch (MissingDependencyException e) {
                            Logger.e(Logger.COMMON_TAG,
                                "Registration failed.Missing component dependencies", e);
                        } catch (MainComponentsMissingException e) {
                            // None of the SDK components is included
                            Logger.e(Logger.COMMON_TAG,
                                "Registration failed. Main " + "component list is empty", e);
                        } catch (Exception e) {
                            Logger.e(Logger.COMMON_TAG, "Registration failed.", e);
                        }
                        discovering = false;
                        // Runs after every pass, passing true only on success. Listeners are
                        // called on the discovery thread while the lock is held, from a copy, so a
                        // listener may add or remove listeners. A listener added after a pass is
                        // not told that pass's result.
                        for(AkaCommonInitialization listener : new ArrayList<>(listeners)){
                            listener.initializationStatus(initialized);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Used to get AkaCommon component.
     *
     * @param componentClass component to retreive
     * @return The component registered for the given class
     */
    public <T> T get(Class<T> componentClass) {
        // Precondition: discovery has completed, because runtime is null until then.
        return runtime.get(componentClass);
    }

    /**
     * Used to handle firebase messages. It calls the messages to
     * the AkaPushNotificationHandler interface of all SDKs.
     *
     * @param messageData Firebase messageData.
     * @return A boolean indicating whether any component handled the message.
     */
    @Override
    public boolean handlePushNotification(Map<String, String> messageData) {
        Preconditions.checkNotNull(messageData, "Firebase messageData cannot be null");
        Preconditions.checkNotNull(runtime, "Component runtime cannot be null");
        boolean messageHandled = false;
        // Every push-capable component receives the message, with no stop after the first one
        // handles it. The result is true if any of them returned true.
        for (Map.Entry<Class<?>, Component<?>> component : runtime.getComponents().entrySet()) {
            if (runtime.get(component.getKey()) instanceof AkaPushNotificationHandler) {
                messageHandled |= ((AkaPushNotificationHandler) runtime.get(
                    component.getKey())).handlePushNotification(messageData);
            }
        }
        return messageHandled;
    }

    /**
     * Adds an listener.
     *
     * @param listener instance that implements the callback
     */
    public static void addListener(AkaCommonInitialization listener) {
        synchronized (lock) {
            // A HashSet ignores a listener that is already registered, so each listener is called
            // at most once per pass.
            listeners.add(listener);
        }
    }
    /**
     * Removes the given listener.
     *
     * @param listener instance that implements the callback
     */
    public static void removeListener(final AkaCommonInitialization listener) {
        synchronized (lock) {
            if (listeners.isEmpty()) {
                Logger.dd(Logger.COMMON_TAG, "AkaCommon No registered sListeners");
                return;
            }
            listeners.remove(listener);
        }

    }

    /**
     * Used to clear the listeners
     */
    public static void clearListener() {
        synchronized (lock) {
            if (listeners.isEmpty()) {
                Logger.dd(Logger.COMMON_TAG, "AkaCommon No registered sListeners");
                return;
            }
            listeners.clear();
        }

    }

    /**
     * Get AkaCommon Application context
     * @return Application context
     */
    public Context getContext(){
        // Static field: the context stored by the last initialize call, or null if initialize was
        // never called.
        return context;
    }


    /**
     * Called on the discovery thread with true only when the component runtime was built.
     */
    public interface AkaCommonInitialization {
        void initializationStatus(boolean initStatus);
    }

}
