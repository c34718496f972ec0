/*
 * Holds one update-check result. UpdataInfoParser fills both strings, and each stays null until it
 * is set.
 */
package com.example.treeaddwritedemo.update;

/**
 * The update check's answer: the newest version name and the address of its package.
 */
public class UpdataInfo {

    private String version;
    private String url;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
