package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Umeng social SDK's SocializeConfig: the SDK is not served by any registry here, so this holds
 * only the members the app calls. It keeps the platforms the share board offers.
 */
public class SocializeConfig {

    private final List<SHARE_MEDIA> platforms = new ArrayList<>(Arrays.asList(SHARE_MEDIA.values()));

    /**
     * Sets the platforms the share board offers, in this order.
     */
    public void setPlatforms(SHARE_MEDIA... platforms) {
        this.platforms.clear();
        this.platforms.addAll(Arrays.asList(platforms));
    }

    /**
     * @return the platforms the share board offers; all of them until setPlatforms is called
     */
    public List<SHARE_MEDIA> getPlatforms() {
        return Collections.unmodifiableList(platforms);
    }
}
