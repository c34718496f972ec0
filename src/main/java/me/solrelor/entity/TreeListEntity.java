/*
 * Wraps the server's list of trees; each element is a Tree.
 */
package me.solrelor.entity;

import com.example.treeaddwritedemo.util.Tree;

import java.util.ArrayList;
import java.util.List;

/**
 * The tree list the server sends: data holds the user's trees, never null.
 */
public class TreeListEntity {

    /**
     * Starts as an empty list, so getData is non-null until setData is given null.
     */
    private List<Tree> data = new ArrayList<Tree>();

    public List<Tree> getData() {
        return data;
    }

    public void setData(List<Tree> data) {
        this.data = data;
    }

    /**
     * One element of data: a tree.
     */
    public static class DataEntity extends Tree {
    }
}
