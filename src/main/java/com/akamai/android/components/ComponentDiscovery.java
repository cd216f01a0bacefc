package com.akamai.android.components;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the registrars that the app's manifest lists as application meta-data: the name is the
 * registrar's class, the value is {@code com.akamai.android.components.ComponentRegistrar}. A
 * listed class that is not in the app is skipped.
 */
public class ComponentDiscovery {
    private final Context context;

    private ComponentDiscovery(Context context) {
        this.context = context;
    }

    public static ComponentDiscovery forContext(Context context) {
        return new ComponentDiscovery(context);
    }

    public List<ComponentRegistrar> discoverComponents() {
        Bundle metaData;
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        List<ComponentRegistrar> registrars = new ArrayList<>();
        if (metaData == null) {
            return registrars;
        }
        for (String name : metaData.keySet()) {
            if (!ComponentRegistrar.class.getName().equals(metaData.get(name))) {
                continue;
            }
            try {
                registrars.add((ComponentRegistrar) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // That SDK is not part of the app.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name, e);
            }
        }
        return registrars;
    }
}
