package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.utils.Log;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's UMSocialService: the SDK is not served by any registry here, so this holds
 * only the members the app calls. It keeps the last content set for each platform. There is no
 * WeChat here, so a share of set content counts as done (code 200) and is written to the log; a
 * share to a platform with no content fails with {@link #ST_CODE_NO_CONTENT}.
 */
public class UMSocialService {

    /** Result code of a share that succeeded. */
    public static final int ST_CODE_OK = 200;
    /** Result code of a share to a platform that has no content set. */
    public static final int ST_CODE_NO_CONTENT = -1;

    private static final String TAG = "UMSocialService";

    private final SocializeConfig config = new SocializeConfig();
    private final Map<SHARE_MEDIA, BaseShareContent> contents = new EnumMap<>(SHARE_MEDIA.class);
    private final SocializeEntity entity;

    UMSocialService(String descriptor) {
        entity = new SocializeEntity(descriptor);
    }

    /**
     * @return the settings of the share board
     */
    public SocializeConfig getConfig() {
        return config;
    }

    /**
     * Keeps the content for its platform, in place of what was set for it before.
     */
    public void setShareMedia(BaseShareContent content) {
        contents.put(content.getTargetPlatform(), content);
    }

    /**
     * @return the content last set for the platform, or null
     */
    public BaseShareContent getShareContent(SHARE_MEDIA platform) {
        return contents.get(platform);
    }

    /**
     * Shares the platform's content: calls the listener's onStart, then its onComplete with the
     * result, before returning.
     */
    public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
        // Runs to the end on the caller's thread; in the SDK, the WeChat result comes back later,
        // after the user returns from WeChat.
        listener.onStart();
        BaseShareContent content = contents.get(platform);
        int stCode;
        if (content != null) {
            stCode = ST_CODE_OK;
            Log.v(TAG, "shared to " + platform + ": " + content);
        } else {
            stCode = ST_CODE_NO_CONTENT;
            Log.v(TAG, "nothing to share to " + platform);
        }
        listener.onComplete(platform, stCode, entity);
    }

    /**
     * Opens the share board: a dialog listing the configured platforms. Picking one shares its
     * content with postShare, logs the result and shows it in a toast.
     *
     * @param isDirectShare has no effect here: a pick always shares at once, there is no edit page
     */
    public void openShare(final Activity activity, boolean isDirectShare) {
        final List<SHARE_MEDIA> platforms = config.getPlatforms();
        String[] labels = new String[platforms.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = platforms.get(i).getLabel();
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(labels, (dialog, which) -> postShare(activity, platforms.get(which),
                        new SnsPostListener() {
                            @Override
                            public void onStart() {
                                Log.v(TAG, "share board: " + platforms.get(which));
                            }

                            @Override
                            public void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity e) {
                                Log.v(TAG, "share board: " + platform + " gave " + stCode);
                                Toast.makeText(activity, stCode == ST_CODE_OK ? "分享成功" : "分享失败",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }))
                .show();
    }
}
