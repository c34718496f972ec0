/*
 * Caches timeline posts in the el_timeline table, keyed by tree id, category (cate_id) and post
 * id, with each post's raw JSON text stored in the post column. Each method opens its own database
 * from dbHelper, runs its statements or query, and closes it before returning, so no connection is
 * shared between calls. Writers take either a whole TimeLineFourEntity batch or single field
 * values. showPostList turns the stored JSON back into TimelineEntity objects through ParseUtil,
 * while isExist checks by post id alone.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.treeaddwritedemo.global.ParseUtil;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.entity.TimeLineFourEntity;
import me.solrelor.entity.TimeLineFourEntity.TimelineEntity;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineDao {

    Context context;
    /**
     * Created once in the constructor; every method asks it for a fresh database and closes that
     * database itself.
     */
    DBHelper dbHelper;

    public TimelineDao(Context context) {
        this.context = context;
        dbHelper = new DBHelper(context);
    }

    /**
     * 添加Bullet
     *
     * @param tree_id
     * @param type
     * @param list
     */
    public void addAllPost(TimeLineFourEntity list, String tree_id, String type) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Only entries whose active value equals "1" become rows, and equals is called on that
        // value, so it must not be null; for example, entries with active "1", "0", "1" give two
        // rows.
        for (TimelineEntity entity : list.getTimeline()) {
            if (entity.getActive().equals("1")) {
                // The type argument lands in cate_id, and getData() lands in the post column,
                // which showPostList later parses as JSON.
                db.execSQL("insert into el_timeline(tree_id,user_id,cate_id,post_id,post)values(?,?,?,?,?)", new Object[]{tree_id, entity.getPost().getUser().getId(), type, entity.getPost().getId(), entity.getData()});
            }
        }
        db.close();
    }

    /**
     * 添加单个Bullet
     *
     * @param tree_id
     * @param user_id
     * @param type
     * @param post_id
     * @param post
     */
    public void addPost(String tree_id, String user_id, String type, String post_id, String post) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Nothing here checks for an existing row with this post_id; isExist can be called first
        // to avoid a second copy.
        db.execSQL("insert into el_timeline(tree_id,user_id,cate_id,post_id,post)values(?,?,?,?,?)", new Object[]{tree_id, user_id, type, post_id, post});
        db.close();
    }
    public void updatePost(String tree_id, String user_id, String type, String post_id, String post) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Matches on post_id only, so every row with that post id is rewritten with the new tree,
        // user, category and JSON, whatever tree or category it had.
        db.execSQL("update el_timeline set user_id=?,tree_id=?,cate_id=?,post=? where post_id=?", new Object[]{user_id, tree_id,type,post,post_id});
        db.close();
    }
    /**
     * 删除所有Bullet
     *
     * @param tree_id
     * @param cate_id
     */
    public void deleteAllPost(TimeLineFourEntity entity, String tree_id, String cate_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        for (TimelineEntity en : entity.getTimeline()) {
            // Unlike addAllPost, this ignores the active flag and deletes by every entry's post id
            // within the given tree and category.
            db.execSQL("delete from el_timeline where post_id=? and tree_id=? and cate_id=?", new String[]{en.getPost().getId(), tree_id, cate_id});
        }
        db.close();

    }
    /**
     * 删除单个Bullet
     * @param post_id
     * @param tree_id
     * @param cate_id
     */
    public void deletePost(String post_id, String tree_id, String cate_id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("delete from el_timeline where post_id=? and tree_id=? and cate_id=?", new String[]{post_id, tree_id, cate_id});
        db.close();
    }

    public List<TimelineEntity> showPostList(String tree_id, String cate_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("select * from el_timeline where tree_id=? and cate_id=?", new String[]{tree_id, cate_id});
        List<TimelineEntity> list = new ArrayList<TimelineEntity>();
        TimelineEntity entity;
        while (cur.moveToNext()) {
            JSONObject mJsonObj;
            try {
                // Reads the fifth column by position rather than by name, so the result depends on
                // el_timeline's column order.
                mJsonObj = new JSONObject(cur.getString(4));
                entity = ParseUtil.onJsonTimelineEntity(mJsonObj);
                list.add(entity);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        cur.close();
        db.close();
        return list;
    }

    public boolean isExist(String post_id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cur = db.rawQuery("select * from el_timeline where post_id=?", new String[]{post_id});
        // One matching row is enough, and the post id is checked across all trees and categories.
        if (cur.moveToNext()) {
            cur.close();
            db.close();
            return true;
        }
        cur.close();
        db.close();
        return false;
    }

}
