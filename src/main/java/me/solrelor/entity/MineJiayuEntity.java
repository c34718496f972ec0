/*
 * Serves only as the enclosing type of FileImageEntity, the per-image record of a post.
 */
package me.solrelor.entity;

import java.io.Serializable;

/**
 * Holds the image shape of a timeline post (the post's file_image list).
 */
public class MineJiayuEntity {

    /**
     * One image of a post: src is its object name under /post/. Serializable because the post
     * holding it is serialized.
     */
    public static class FileImageEntity implements Serializable {

        /**
         * A fixed id keeps earlier serialized forms readable as long as the fields stay
         * compatible.
         */
        private static final long serialVersionUID = 1L;

        private String src;

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }
    }
}
