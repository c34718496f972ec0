/*
 * A post's target tree and category. setArticleTree copies all four fields from another entry, and
 * contains treats two entries as equal when their tree_id matches.
 */
package com.example.treeaddwritedemo.util;

/**
 * One tree a post goes to, with its category (cate_id "10", "20", "30", "500", or "" for none).
 * id is the post id when read back from el_trees.
 */
public class ArticleTree {

    private String id;
    private String tree_id;
    private String cate_id;
    private String subcate_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTree_id() {
        return tree_id;
    }

    public void setTree_id(String tree_id) {
        this.tree_id = tree_id;
    }

    public String getCate_id() {
        return cate_id;
    }

    public void setCate_id(String cate_id) {
        this.cate_id = cate_id;
    }

    public void setSubcate_id(String subcate_id) {
        this.subcate_id = subcate_id;
    }

    /**
     * Takes over every value of the other entry.
     */
    public void setArticleTree(ArticleTree other) {
        this.id = other.id;
        this.tree_id = other.tree_id;
        this.cate_id = other.cate_id;
        this.subcate_id = other.subcate_id;
    }

    /**
     * An article holds each tree once, so entries for the same tree are the same entry.
     */
    public boolean contains(ArticleTree other) {
        // Only tree_id is compared, so two entries for the same tree with different categories
        // still match. A null tree_id never matches, not even its own entry. other must not be
        // null.
        return tree_id != null && tree_id.equals(other.tree_id);
    }
}
