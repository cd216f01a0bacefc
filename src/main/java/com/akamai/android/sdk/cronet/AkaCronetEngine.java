package com.akamai.android.sdk.cronet;

import android.content.Context;

import com.akamai.android.sdk.Logger;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * IAkaCronetEngine over the Cronet library, with QUIC enabled.
 */
public class AkaCronetEngine implements IAkaCronetEngine {

    private final CronetEngine mEngine;

    private AkaCronetEngine(CronetEngine engine) {
        mEngine = engine;
    }

    /**
     * Builds the engine from the first enabled Cronet provider on the device; null when there is
     * none.
     */
    public static AkaCronetEngine create(Context context) {
        try {
            for (CronetProvider provider : CronetProvider.getAllProviders(context)) {
                if (provider.isEnabled()) {
                    return new AkaCronetEngine(provider.createBuilder().enableQuic(true).build());
                }
            }
        } catch (RuntimeException e) {
            Logger.e("AkaSdkLogger-map", "AkaCronetEngine: no Cronet engine", e);
        }
        return null;
    }

    @Override
    public URLConnection getUrlConnection(Context context, URL url) throws IOException {
        return mEngine.openConnection(url);
    }
}
