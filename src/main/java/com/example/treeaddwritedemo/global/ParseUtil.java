/*
 * Turns server replies into beans in two steps: onJsonData strips the envelope and returns the
 * data text, which the caller then passes to the method for that reply. Required keys are read
 * with get and throw when missing; optional ones are read with opt and fall back to "" or 0. A
 * method that takes text catches the JSONException, prints it and returns what it has built so
 * far, so callers always get a bean or list, possibly empty. Methods that take a JSONObject pass
 * the exception up to their caller.
 */
package com.example.treeaddwritedemo.global;

import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.ArticleTree;
import com.example.treeaddwritedemo.util.CloudAlbumUser;
import com.example.treeaddwritedemo.util.PhotoItem;
import com.example.treeaddwritedemo.util.Tree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.entity.ChangeCodeEntity;
import me.solrelor.entity.MineJiayuEntity;
import me.solrelor.entity.PersonInfoEntity;
import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.entity.TimeLineFourEntity.TimelineEntity;
import me.solrelor.entity.TimeLineFourEntity.TimelineEntity.PostEntity;
import me.solrelor.entity.TreeListEntity;

/**
 * Reads the server's JSON. Every reply is {"errCode":0,"data":...}; onJsonData takes the data out
 * and the other methods read it. Field names are the bean names.
 */
public class ParseUtil {

    /** Type of an image that is on the server (0 and 3 are local files). */
    private static final int IMAGE_REMOTE = 1;

    /**
     * Returns the reply's data as text ("" when there is none), or "errCode" when the reply has a
     * non-zero errCode or is not JSON at all; never null.
     */
    public static String onJsonData(String json) {
        // A null reply, which NetRequestTask delivers after a failed request, is reported like a
        // server error.
        if (json == null) {
            return "errCode";
        }
        try {
            JSONObject obj = new JSONObject(json);
            // A missing errCode counts as 0: {"data":5} gives "5", while {"errCode":2,"data":5}
            // gives "errCode".
            if (obj.optInt("errCode", 0) != 0) {
                return "errCode";
            }
            // isNull is true both for a missing key and for JSON null, so {"errCode":0} and
            // {"errCode":0,"data":null} both give "".
            if (obj.isNull("data")) {
                return "";
            }
            // An object or array comes back as its JSON text and a string as its bare value: data
            // "abc" gives abc, and data [1,2] gives [1,2].
            return obj.get("data").toString();
        } catch (JSONException e) {
            // Text that is not a JSON object, such as an HTML error page, ends up here.
            return "errCode";
        }
    }

    /** The tree list: data is an array of trees. */
    public static TreeListEntity onJsonTreeData(String data) {
        TreeListEntity entity = new TreeListEntity();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                // A tree without an id throws and ends the loop; the trees read before it stay in
                // the entity.
                entity.getData().add(onJsonTrees(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public static Tree onJsonTrees(JSONObject obj) throws JSONException {
        Tree tree = new Tree();
        // id is the only required key; every other field becomes "" when missing.
        tree.setId(obj.getString("id"));
        tree.setLabel(obj.optString("label"));
        tree.setDisplay_name(obj.optString("display_name"));
        tree.setType(obj.optString("type"));
        tree.setIs_main(obj.optString("is_main"));
        tree.setIs_owner(obj.optString("is_owner"));
        tree.setCode(obj.optString("code"));
        tree.setOrder(obj.optString("order"));
        tree.setCreate_date(obj.optString("create_date"));
        tree.setNum_member(obj.optString("num_member"));
        tree.setNum_image(obj.optString("num_image"));
        return tree;
    }

    public static CloudAlbumUser onJsonTreeUser(JSONObject obj) throws JSONException {
        CloudAlbumUser user = new CloudAlbumUser();
        // A user without an id throws, so onJsonUsers stops at that entry and keeps the users
        // before it.
        user.setId(obj.getString("id"));
        user.setAvatar(obj.optString("avatar"));
        user.setDisplay_name(obj.optString("display_name"));
        return user;
    }

    /** The members of a tree: an array of users. */
    public static List<CloudAlbumUser> onJsonUsers(String data) {
        List<CloudAlbumUser> users = new ArrayList<CloudAlbumUser>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                users.add(onJsonTreeUser(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return users;
    }

    public static PersonInfoEntity onJsonPersonInfo(String data) {
        PersonInfoEntity entity = new PersonInfoEntity();
        try {
            // If data is not an object, the entity comes back with no fields set.
            JSONObject obj = new JSONObject(data);
            entity.setId(obj.optString("id"));
            entity.setAvatar(obj.optString("avatar"));
            entity.setDisplay_name(obj.optString("display_name"));
            entity.setIntro(obj.optString("intro"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    public static ChangeCodeEntity onJsonChangeCode(String data) {
        ChangeCodeEntity entity = new ChangeCodeEntity();
        try {
            // A missing key gives "", not an exception.
            entity.setKey(new JSONObject(data).optString("key"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * One page of a timeline. Each entry keeps its own JSON text in data, which the timeline
     * cache stores and reads back through onJsonTimelineEntity.
     */
    public static TimeLineFourEntity onJsonTimeLine(String data) {
        TimeLineFourEntity entity = new TimeLineFourEntity();
        // The list is set before parsing, so getTimeline is non-null even when data is not JSON.
        entity.setTimeline(new ArrayList<TimelineEntity>());
        try {
            JSONObject obj = new JSONObject(data);
            entity.setF(obj.optInt("f"));
            // total is kept as text and defaults to "0"; f defaults to 0.
            entity.setTotal(obj.optString("total", "0"));
            JSONArray array = obj.optJSONArray("timeline");
            // A missing or non-array timeline leaves the list empty, because the null check sits
            // in the loop condition.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                TimelineEntity timeline = onJsonTimelineEntity(item);
                // toString re-serialises the entry compactly. That text can be parsed again with
                // new JSONObject and then onJsonTimelineEntity.
                timeline.setData(item.toString());
                // An entry that throws stops the loop; the entries before it are kept.
                entity.getTimeline().add(timeline);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /** One timeline entry; its post, the post's user and image list are never null. */
    public static TimelineEntity onJsonTimelineEntity(JSONObject obj) throws JSONException {
        TimelineEntity entity = new TimelineEntity();
        entity.setId(obj.getString("id"));
        entity.setDate(obj.optInt("date"));
        entity.setActive(obj.optString("active"));
        entity.setName(obj.optString("name"));
        entity.setSubcate_id(obj.optInt("subcate_id"));
        entity.setNum(obj.optInt("num"));

        // An entry without a post object throws, so the page parse stops there.
        JSONObject postObj = obj.getJSONObject("post");
        PostEntity post = new PostEntity();
        post.setId(postObj.getString("id"));
        post.setTitle(postObj.optString("title"));
        post.setSocial_token(postObj.optString("social_token"));
        JSONObject userObj = postObj.optJSONObject("user");
        // Without a user object an empty CloudAlbumUser is set, so getUser is never null.
        post.setUser(userObj != null ? onJsonTreeUser(userObj) : new CloudAlbumUser());
        ArrayList<MineJiayuEntity.FileImageEntity> images = new ArrayList<MineJiayuEntity.FileImageEntity>();
        JSONArray imageArray = postObj.optJSONArray("file_image");
        // Only src is read from each image; an image array of 3 objects gives 3 entities in the
        // same order.
        for (int i = 0; imageArray != null && i < imageArray.length(); i++) {
            MineJiayuEntity.FileImageEntity image = new MineJiayuEntity.FileImageEntity();
            image.setSrc(imageArray.getJSONObject(i).optString("src"));
            images.add(image);
        }
        // The list is set even when empty, which TimeLine_QIZIAdapter's view type relies on.
        post.setFile_image(images);
        ArrayList<String> files = new ArrayList<String>();
        JSONArray fileArray = postObj.optJSONArray("files");
        for (int i = 0; fileArray != null && i < fileArray.length(); i++) {
            // Android's getString coerces a number or boolean element to its text.
            files.add(fileArray.getString(i));
        }
        post.setFiles(files);
        entity.setPost(post);
        return entity;
    }

    /** One page of the user's own posts. */
    public static List<Article> onJsonMineJiayu(String data) {
        List<Article> articles = new ArrayList<Article>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                // Always mode 0, so every image is marked remote.
                articles.add(onJsonArticle(array.getJSONObject(i), 0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return articles;
    }

    /**
     * mode 0: a post the server sent; mode 1: a draft as TeamActivity.saveDraft wrote it, whose
     * images keep their own (local or remote) type.
     */
    public static Article onJsonArticleData(String json, int mode) {
        // Any mode other than 1 behaves as 0. Text that is not an object gives a new empty Article
        // rather than null.
        try {
            return onJsonArticle(new JSONObject(json), mode);
        } catch (JSONException e) {
            e.printStackTrace();
            return new Article();
        }
    }

    private static Article onJsonArticle(JSONObject obj, int mode) throws JSONException {
        Article article = new Article();
        article.setId(obj.optString("id"));
        article.setTitle(obj.optString("title"));
        article.setStatus(obj.optString("status"));
        article.setPublish_date(obj.optString("publish_date"));
        article.setContent(obj.optString("content"));
        article.setLocation(obj.optString("location"));
        article.setLat(obj.optString("lat"));
        article.setLng(obj.optString("lng"));
        article.setFile_audio(obj.optString("file_audio"));
        article.setSocial_token(obj.optString("social_token"));
        article.setTree(obj.optString("tree"));
        // Images keep the array's order. Each src becomes the zipPath, the name that the uploader
        // and the gallery adapters append to their folders.
        JSONArray images = obj.optJSONArray("file_image");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject imageObj = images.getJSONObject(i);
            PhotoItem image = new PhotoItem();
            image.setZipPath(imageObj.optString("src"));
            image.setComment(imageObj.optString("desc"));
            image.setDate(imageObj.optString("date"));
            // In mode 1 a missing type reads as 0, which counts as a local file.
            image.setType(mode == 1 ? imageObj.optInt("type") : IMAGE_REMOTE);
            article.getFile_image().add(image);
        }
        // Each tree entry keeps its tree, category and subcategory ids as text; any missing id
        // becomes "".
        JSONArray trees = obj.optJSONArray("trees");
        for (int i = 0; trees != null && i < trees.length(); i++) {
            JSONObject treeObj = trees.getJSONObject(i);
            ArticleTree tree = new ArticleTree();
            tree.setTree_id(treeObj.optString("tree_id"));
            tree.setCate_id(treeObj.optString("cate_id"));
            tree.setSubcate_id(treeObj.optString("subcate_id"));
            article.getTrees().add(tree);
        }
        return article;
    }
}
