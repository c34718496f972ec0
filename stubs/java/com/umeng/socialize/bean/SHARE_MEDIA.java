package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's SHARE_MEDIA: the SDK is not served by any registry here, so this holds only
 * the platforms the app shares to.
 */
public enum SHARE_MEDIA {
    WEIXIN("微信"),
    WEIXIN_CIRCLE("微信朋友圈");

    private final String label;

    SHARE_MEDIA(String label) {
        this.label = label;
    }

    /**
     * @return the platform's name as the share board shows it
     */
    public String getLabel() {
        return label;
    }
}
