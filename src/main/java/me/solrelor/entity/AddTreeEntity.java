/*
 * Plain holder of a new tree's five text fields, each with its own getter and setter. Nothing here
 * checks or converts the values.
 */
package me.solrelor.entity;

/**
 * A newly created tree as stored in el_forest.
 */
public class AddTreeEntity {

    private String id;
    private String cover;
    /**
     * The underscore in the field name is carried into its accessors, getDisplay_name and
     * setDisplay_name.
     */
    private String display_name;
    private String type;
    /**
     * Kept as the text it arrived in; nothing in this class parses it as a date.
     */
    private String create_date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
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

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }
}
