package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Stand-in for the Umeng social SDK's share contents: the SDK is not served by any registry here, so this holds only
 * the members the app calls on them. A content holds what is shared to one platform.
 */
public abstract class BaseShareContent {

    private String title;
    private String shareContent;
    private String targetUrl;
    private UMImage shareMedia;

    /**
     * @return the platform this content is shared to
     */
    public abstract SHARE_MEDIA getTargetPlatform();

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Sets the text shared. */
    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getShareContent() {
        return shareContent;
    }

    /** Sets the address the share links to. */
    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    /** Sets the image shared; the same as setShareMedia. */
    public void setShareImage(UMImage image) {
        setShareMedia(image);
    }

    /** Sets the image shared. */
    public void setShareMedia(UMImage media) {
        this.shareMedia = media;
    }

    public UMImage getShareMedia() {
        return shareMedia;
    }

    @Override
    public String toString() {
        return "title=" + title + ", content=" + shareContent + ", url=" + targetUrl
                + ", image=" + shareMedia;
    }
}
