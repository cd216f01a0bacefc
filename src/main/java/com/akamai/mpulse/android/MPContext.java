package com.akamai.mpulse.android;

import android.content.Context;

import com.akamai.mpulse.core.MPulseException;

import java.lang.ref.WeakReference;

/**
 * Process-wide holder for a weakly referenced Android Context. All access to the instance and the
 * reference goes through s_lock.
 */
public class MPContext {

    /**
     * Shared singleton object
     */
    private static MPContext s_instance;

    /**
     * Lock guarding the shared instance and the context reference.
     */
    private static final Object s_lock = new Object();

    /**
     * A weak reference to the context avoids memory leaks in case the host application holds the context strongly.
     * Only ever accessed while holding s_lock.
     */
    private WeakReference<Context> _context;


    /**
     * Returns the shared instance of MPContext.
     *
     * @return The shared instance; throws MPulseException if it has not been initialized.
     */
    public static MPContext sharedInstance() {
        synchronized (s_lock) {
            if (s_instance == null) {
                throw new MPulseException("MPulseException.MPContextNotInitialized");
            }
            return s_instance;
        }
    }



    /**
     * The first call creates the instance. Later calls keep the same instance and only replace its
     * context.
     */
    public static MPContext initializeWithContext(Context context)
    {
        synchronized(s_lock)
        {
            if(null==s_instance)
                s_instance = new MPContext(context);
            else
                s_instance.setContext(context);
        }
        return s_instance;
    }

    private MPContext(Context context)
    {
        super();
        // setContext takes s_lock again while initializeWithContext already holds it. Java
        // monitors are reentrant, so this cannot deadlock.
        setContext(context);
    }

    /**
     * Set the default context as a weak reference so as to not interfere with internal memory management.
     * @param context
     */
    public void setContext( Context context)
    {
        synchronized(s_lock)
        {
            // A null context is stored as a reference whose get() returns null, so getContext then
            // returns null.
            _context = new WeakReference<Context>(context);
        }
    }


    /**
     * Get the context held by the weak reference. Storing the returned context longer than needed
     * defeats the purpose of keeping it weak.
     * @return The context, or null if none is set or it has been collected.
     */
    public Context getContext()
    {
        synchronized(s_lock)
        {
            return _context == null ? null : _context.get();
        }

    }

}
