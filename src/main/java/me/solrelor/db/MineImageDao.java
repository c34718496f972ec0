/*
 * Stores photo entries in el_mine_image keyed by post_id. Both add methods insert a PhotoItem's
 * path and comment: addMineImage takes the type from its argument and leaves date empty, while
 * addAritcleImage copies date and type from the item. showAritcleImage and showImages read a
 * post's rows back at two levels of detail, and the delete methods clear one post or the whole
 * table.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.treeaddwritedemo.util.PhotoItem;

import java.util.ArrayList;
import java.util.List;

public class MineImageDao {
	Context context;
	DBHelper dbHelper;
	public MineImageDao(Context context) {
		super();
		this.context = context;
		dbHelper = new DBHelper(context);
	}
	public void addMineImage(PhotoItem entity, String post_id,int type) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// date is not written, so rows added here read back a null date in showAritcleImage.
		db.execSQL(
				"insert into el_mine_image(post_id ,src ,desc,type)values("
				+ "?,?,?,?)",
				new Object[] { post_id, entity.getZipPath(), entity.getComment(),type });
		db.close();
	}
	public void addAritcleImage(PhotoItem entity, String post_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(
				"insert into el_mine_image(post_id ,src ,desc,date,type)values("
				+ "?,?,?,?,?)",
				new Object[] { post_id, entity.getZipPath(), entity.getComment(), entity.getDate(),entity.getType() });
		db.close();
	}
	/*
	 * 展示文章的照片
	 */
	public List<PhotoItem> showAritcleImage(String post_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Rows come back in whatever order SQLite returns them, as the query has no order by
		// clause.
		Cursor cursor = db.rawQuery("select * from el_mine_image where post_id=?", new String[] { post_id });
		PhotoItem entity;
		List<PhotoItem> entities = new ArrayList<PhotoItem>();
		while (cursor.moveToNext()) {
			entity = new PhotoItem();
			entity.setZipPath(cursor.getString(cursor.getColumnIndex("src")));
			entity.setComment(cursor.getString(cursor.getColumnIndex("desc")));
			entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
			entity.setType(cursor.getInt(cursor.getColumnIndex("type")));
			entities.add(entity);
		}
		cursor.close();
		db.close();
		return entities;
	}
	public List<PhotoItem> showImages(String post_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from el_mine_image where post_id=?", new String[] { post_id });
		PhotoItem entity;
		List<PhotoItem> entities = new ArrayList<PhotoItem>();
		// Only src and type are filled; comment and date stay at whatever a new PhotoItem holds.
		while (cursor.moveToNext()) {
			entity = new PhotoItem();
			entity.setZipPath(cursor.getString(cursor.getColumnIndex("src")));
			entity.setType(cursor.getInt(cursor.getColumnIndex("type")));
			entities.add(entity);
		}
		cursor.close();
		db.close();
		return entities;
	}
	/**
	 * Removes every row for every post, unlike deleteImages.
	 */
	public void delete(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from el_mine_image");
		db.close();
	}
	/*
	 * 删除文章里的照片
	 */
	public void deleteImages(String post_id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from el_mine_image where post_id=?",new String[]{post_id});
		db.close();
	}
}
