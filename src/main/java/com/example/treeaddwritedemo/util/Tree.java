/*
 * A string-only record of one tree, as loaded by TreeListDao and listed in the photo picker's
 * spinner. Counts, flags and order are kept as text, so any arithmetic or numeric ordering on them
 * needs parsing first. Setters store values unchecked, and getters return null for fields that
 * were never set.
 */
package com.example.treeaddwritedemo.util;

/**
 * One tree (family or other group) of the user, as the server sends it and el_user_forest stores
 * it. All values are strings; label "" means the display_name is shown.
 */
public class Tree {

    /**
     * SelectedImgActivity appends this id to the cloud-album request when the tree is picked in
     * the spinner.
     */
    private String id;
    /**
     * SelectedImgActivity treats a null label like "" and then shows display_name.
     */
    private String label;
    private String display_name;
    private String type;
    private String is_main;
    private String is_owner;
    private String code;
    /**
     * As text, "10" sorts before "9" unless it is parsed first.
     */
    private String order;
    private String create_date;
    /**
     * A count delivered as a string, for example "12", so it must be parsed before any addition.
     */
    private String num_member;
    private String num_image;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDisplay_name() {
        return display_name;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIs_main() {
        return is_main;
    }

    public void setIs_main(String is_main) {
        this.is_main = is_main;
    }

    public String getIs_owner() {
        return is_owner;
    }

    public void setIs_owner(String is_owner) {
        this.is_owner = is_owner;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public String getNum_member() {
        return num_member;
    }

    public void setNum_member(String num_member) {
        this.num_member = num_member;
    }

    public String getNum_image() {
        return num_image;
    }

    public void setNum_image(String num_image) {
        this.num_image = num_image;
    }
}
