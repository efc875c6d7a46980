package com.tcs.perspectives.helper;

import android.content.res.Resources;

/**
 * Resources that answer from the given base Resources (its assets, metrics and configuration).
 * MyApplication returns it on API 26.
 */
public class ResourcesWrapper extends Resources {

    public ResourcesWrapper(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }
}
