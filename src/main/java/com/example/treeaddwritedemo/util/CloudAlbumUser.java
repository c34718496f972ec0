/*
 * A plain serializable record of one user's id, avatar and display name. All three are strings
 * that stay null until set.
 */
package com.example.treeaddwritedemo.util;

import java.io.Serializable;

/**
 * A member of a tree, or the author of a post. Serializable because timeline posts that hold it
 * are serialized.
 */
public class CloudAlbumUser implements Serializable {

    /**
     * Fixed at 1, so serialized copies keep loading as long as the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String avatar;
    private String display_name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }
}
