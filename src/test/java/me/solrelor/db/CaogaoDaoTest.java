/*
 * Stores one draft under two user ids through CaogaoDao and reads it back as an Article. It checks
 * that the draft JSON's scalar fields, trees and images all survive the round trip, and that
 * deleting by draft id removes only that draft. draft() builds the JSON text. addArticle takes
 * that text with a user id and an id string, and showAllDraft later returns the id string as the
 * Article's id, filtered by user.
 */
package me.solrelor.db;

import static org.junit.Assert.assertEquals;

import com.example.treeaddwritedemo.util.Article;
import com.example.treeaddwritedemo.util.PhotoItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CaogaoDaoTest {

    /** The draft text as TeamActivity.saveDraft builds it (unset fields are left out by put). */
    private static String draft() throws Exception {
        JSONArray images = new JSONArray();
        // The first image is a local photo with a caption, a date and type 0; its src reads back
        // as the PhotoItem's zip path.
        images.put(new JSONObject().put("src", "IMG_1.jpg").put("desc", "beach").put("date", "2016:07:01").put("type", 0));
        // The second image has type 1 and empty strings, so the check at the end shows that type
        // is kept per image.
        images.put(new JSONObject().put("src", "abc.jpg").put("desc", "").put("date", "").put("type", 1));
        JSONArray trees = new JSONArray();
        trees.put(new JSONObject().put("tree_id", "12").put("cate_id", "20").put("subcate_id", "0"));
        // An empty cate_id must read back as an empty string, not be dropped or turned into null.
        trees.put(new JSONObject().put("tree_id", "14").put("cate_id", "").put("subcate_id", "0"));
        return new JSONObject().put("title", "Trip").put("status", "2")
                .put("publish_date", "2016.07.01 10:00").put("content", "sea").put("location", "Xiamen")
                .put("lat", null).put("lng", null).put("file_audio", null)
                .put("file_image", images).put("trees", trees).toString();
    }

    @Test
    public void savedDraftReadsBackAsArticleWithTreesAndImages() throws Exception {
        CaogaoDao dao = new CaogaoDao(RuntimeEnvironment.getApplication());
        // The same draft is stored for users 7 and 8 under different ids, so the read and delete
        // below can be shown to be scoped.
        dao.addArticle("", "7", "0", draft(), "1467338400000");
        dao.addArticle("", "8", "0", draft(), "1467338400001");

        // Only user 7's copy comes back, even though two identical drafts were stored.
        List<Article> drafts = dao.showAllDraft("7");
        assertEquals(1, drafts.size());
        Article article = drafts.get(0);
        assertEquals("1467338400000", article.getId());
        assertEquals("Trip", article.getTitle());
        assertEquals("2016.07.01 10:00", article.getPublish_date());
        assertEquals("sea", article.getContent());
        assertEquals("Xiamen", article.getLocation());
        assertEquals(2, article.getTrees().size());
        assertEquals("12", article.getTrees().get(0).getTree_id());
        assertEquals("20", article.getTrees().get(0).getCate_id());
        assertEquals("", article.getTrees().get(1).getCate_id());
        assertEquals(2, article.getFile_image().size());
        PhotoItem local = article.getFile_image().get(0);
        assertEquals("IMG_1.jpg", local.getZipPath());
        assertEquals("beach", local.getComment());
        assertEquals("2016:07:01", local.getDate());
        assertEquals(0, local.getType());
        assertEquals(1, article.getFile_image().get(1).getType());

        // Deleting by user 7's draft id leaves user 8's copy, whose id differs by one.
        dao.deleteDraft("1467338400000");
        assertEquals(0, dao.showAllDraft("7").size());
        assertEquals(1, dao.showAllDraft("8").size());
    }
}
