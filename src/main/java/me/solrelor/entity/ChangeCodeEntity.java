/*
 * Holds the single key field of a password-reset answer.
 */
package me.solrelor.entity;

/**
 * Answer to a password reset: the user's new login key.
 */
public class ChangeCodeEntity {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
