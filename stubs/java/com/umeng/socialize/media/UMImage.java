package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the Umeng social SDK's UMImage: the SDK is not served by any registry here, so this holds only the
 * members the app calls. It names the image of a share: a URL or a drawable resource.
 */
public class UMImage {

    private final String url;
    private final int resId;

    /**
     * @param url the image's address; may be null or empty
     */
    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    /**
     * @param resId the image's drawable resource
     */
    public UMImage(Context context, int resId) {
        this.url = null;
        this.resId = resId;
    }

    /**
     * @return the image's address, or null when it is a resource
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the image's drawable resource, or 0 when it is an address
     */
    public int getResId() {
        return resId;
    }

    @Override
    public String toString() {
        return url != null ? url : "res:" + resId;
    }
}
