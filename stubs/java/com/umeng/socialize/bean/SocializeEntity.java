package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's SocializeEntity: the SDK is not served by any registry here, so this holds
 * only what the app needs. It names the share service a share result came from.
 */
public class SocializeEntity {

    private final String descriptor;

    public SocializeEntity(String descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * @return the name the share service was asked for by
     */
    public String getDescriptor() {
        return descriptor;
    }
}
