/*
 * One picture entry: a path or object name, a comment, a date, a type code and a selection flag.
 * The picker grids read the flag, and both matching helpers compare zipPath alone.
 */
package com.example.treeaddwritedemo.util;

/**
 * One image of a post or album. zipPath is the local file name (type 0 or 3) or the uploaded
 * object name (other types); "" with type -1 is the placeholder of a post without images.
 */
public class PhotoItem {

    private String zipPath;
    private String comment;
    private String date;
    private int type;
    /**
     * The check-mark state only. SelectedImgActivity sets it together with adding the item to a
     * selection list or removing it. The copies built for the post keep the default false.
     */
    private boolean select;

    public String getZipPath() {
        return zipPath;
    }

    public void setZipPath(String zipPath) {
        this.zipPath = zipPath;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /**
     * The same local picture: same file path.
     */
    public boolean contains(PhotoItem other) {
        // A null zipPath never matches, and other must not be null. Two items read from the same
        // MediaStore path match even when their dates differ.
        return zipPath != null && zipPath.equals(other.zipPath);
    }

    /**
     * The same cloud picture: its object name is its id.
     */
    public boolean containsID(PhotoItem other) {
        // Delegates to contains, so cloud pictures are also matched by zipPath.
        return contains(other);
    }
}
