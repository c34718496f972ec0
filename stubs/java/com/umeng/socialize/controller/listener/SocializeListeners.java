package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

/**
 * Stand-in for the Umeng social SDK's SocializeListeners: the SDK is not served by any registry here, so this
 * holds only the listener the app implements.
 */
public final class SocializeListeners {

    private SocializeListeners() {
    }

    /** Told when a share starts and how it ended. */
    public interface SnsPostListener {
        void onStart();

        /**
         * @param platform where the share went
         * @param stCode   200 when it succeeded, another code when it failed
         * @param entity   the share service it came from
         */
        void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
    }
}
