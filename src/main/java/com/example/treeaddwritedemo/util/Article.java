/*
 * A mutable post record shared by the writing screens. The picture step refills its image list in
 * place. RecordActivity sets text, location, coordinates, audio, status and date, then hands the
 * post on. The class has only accessors and no logic, and user_id can be set but not read here.
 */
package com.example.treeaddwritedemo.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One post (article). id is the server post id, or the local "wtb..." id of a post kept offline,
 * whose server id is then postid. state "0" = not uploaded yet, "1" = synced. articleType 2 means
 * an existing post is edited. The image and tree lists are never null and may be changed in place.
 */
public class Article {

    private String id;
    private String postid;
    private String user_id;
    private String title;
    /**
     * RecordActivity stores the "status" preference here, or "2" when none is stored.
     */
    private String status;
    /**
     * Plain text. RecordActivity writes the current time as "yyyy.MM.dd HH:mm" only when the field
     * is null or empty, so drafts and edited posts keep their date.
     */
    private String publish_date;
    private String content;
    private String location;
    /**
     * lat and lng are decimal strings. RecordActivity sets both to "" when the location text is
     * left empty.
     */
    private String lat;
    private String lng;
    /**
     * A file name relative to UrlContent.SDPATH, or "" when the post has no recording.
     */
    private String file_audio;
    private String social_token;
    private String state;
    private String tree;
    private int articleType;
    /**
     * RecordActivity carries this value over unchanged when it replaces an edited post with the
     * server's copy.
     */
    private int articleWay;
    /**
     * Both lists are created once and only handed out by reference. Callers clear and refill them
     * in place, as SelectedImgActivity does, rather than replace them.
     */
    private List<PhotoItem> file_image = new ArrayList<PhotoItem>();
    private List<ArticleTree> trees = new ArrayList<ArticleTree>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPostid() {
        return postid;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPublish_date() {
        return publish_date;
    }

    public void setPublish_date(String publish_date) {
        this.publish_date = publish_date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getFile_audio() {
        return file_audio;
    }

    public void setFile_audio(String file_audio) {
        this.file_audio = file_audio;
    }

    public String getSocial_token() {
        return social_token;
    }

    public void setSocial_token(String social_token) {
        this.social_token = social_token;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getTree() {
        return tree;
    }

    public void setTree(String tree) {
        this.tree = tree;
    }

    public int getArticleType() {
        return articleType;
    }

    public void setArticleType(int articleType) {
        this.articleType = articleType;
    }

    public int getArticleWay() {
        return articleWay;
    }

    public void setArticleWay(int articleWay) {
        this.articleWay = articleWay;
    }

    public List<PhotoItem> getFile_image() {
        return file_image;
    }

    public List<ArticleTree> getTrees() {
        return trees;
    }
}
