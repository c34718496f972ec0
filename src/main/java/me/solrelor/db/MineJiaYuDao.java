/*
 * Stores articles in el_post under a caller-supplied text id, alongside a state and user_id that
 * the list queries filter on. addMineJiaYu and addArticle write different column sets, and each
 * list method fills the fields its matching insert writes: showAllJiaYu reads the title, trees,
 * state and social_token that addMineJiaYu stores, while showUnUpload reads the content, location,
 * coordinates and flag that addArticle stores. isExist checks an id before insert, and the delete
 * methods remove by user or by id.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.treeaddwritedemo.util.Article;

import java.util.ArrayList;
import java.util.List;

public class MineJiaYuDao {
	Context context;
	DBHelper dbHelper;
	public MineJiaYuDao(Context context) {
		super();
		this.context = context;
		dbHelper = new DBHelper(context);
	}
	public void addMineJiaYu( Article entity,  String id, String user_id, String state) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// id is el_post's primary key, so adding an id already stored throws an SQLException;
		// entity.getId() goes into post_id, not id.
		db.execSQL(
				"insert into el_post(id,post_id,publish_date,title,user_id,social_token,trees,state)values("
				+ "?,?,?,?,?,?,?,?)",
				new Object[] { id, entity.getId(), entity.getPublish_date(),
				entity.getTitle(), user_id, entity.getSocial_token(), entity.getTree(), state });
		db.close();
	}

	public void addArticle( Article entity, String post_id, String user_id, String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The article type is stored in the flag column and read back by showUnUpload with getInt.
		db.execSQL(
				"insert into el_post(id,post_id,flag,publish_date,title,state,status,content,location,lat,lng,user_id)values("
				+ "?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { id, post_id, entity.getArticleType(),entity.getPublish_date(),
				entity.getTitle(), entity.getState(), entity.getStatus(), entity.getContent(),
				entity.getLocation(), entity.getLat(), entity.getLng(), user_id });
		db.close();
	}
	/*
	 * 按状态查询本机的文章
	 */
	public List<Article> showUnUpload(String state, String user_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from el_post where state=? and user_id=?", new String[] { state, user_id });
		Article entity;
		List<Article> jiayuDataList = new ArrayList<Article>();
		while (cursor.moveToNext()) {
			entity = new Article();
			entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			entity.setId(cursor.getString(cursor.getColumnIndex("id")));
			entity.setPostid(cursor.getString(cursor.getColumnIndex("post_id")));
			entity.setPublish_date(cursor.getString(cursor
					.getColumnIndex("publish_date")));
			entity.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			entity.setContent(cursor.getString(cursor.getColumnIndex("content")));
			entity.setLocation(cursor.getString(cursor
					.getColumnIndex("location")));
			entity.setState(cursor.getString(cursor.getColumnIndex("state")));
			// lat and lng are real columns read as strings; SQLite renders the stored number as
			// text, for example 31.5 becomes "31.5".
			entity.setLat(cursor.getString(cursor.getColumnIndex("lat")));
			entity.setLng(cursor.getString(cursor.getColumnIndex("lng")));
			entity.setArticleType(cursor.getInt(cursor.getColumnIndex("flag")));
			jiayuDataList.add(entity);
		}
		cursor.close();
		db.close();
		return jiayuDataList;
	}
	/**
	 * 按用户和状态查询文章，按发布日期倒序
	 */
	public List<Article> showAllJiaYu(String userid,String state) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// publish_date is text, so the descending order is by string comparison and matches time
		// order only when every value uses the same fixed-width format; for example a descending
		// string order puts "9" before "10".
		Cursor cursor = db
				.rawQuery(
						"select * from el_post where user_id=? and state=?"
						+ " order by publish_date desc",
						new String[] { userid ,state });
		Article entity;
		List<Article> jiayuDataList = new ArrayList<Article>();
		while (cursor.moveToNext()) {
			entity = new Article();
			entity.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			entity.setId(cursor.getString(cursor.getColumnIndex("id")));
			entity.setTree(cursor.getString(cursor.getColumnIndex("trees")));
			entity.setState(cursor.getString(cursor.getColumnIndex("state")));
			entity.setSocial_token(cursor.getString(cursor.getColumnIndex("social_token")));
			jiayuDataList.add(entity);
		}
		cursor.close();
		db.close();
		return jiayuDataList;
	}

	/**
	 * Looks up the id column, the primary key, with the value passed as post_id; true when a row
	 * exists.
	 */
	public boolean isExist(String post_id) {
		boolean exist = true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from el_post where id=?", new String[] { post_id });
		if (!cursor.moveToNext()) {
			exist = false;
		}
		cursor.close();
		db.close();
		return exist;
	}
	/**
	 * Removes every article of one user, whatever its state.
	 */
	public void deleteAll(String user_id){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("delete from el_post where user_id=?",new String[]{user_id});
		db.close();
	}

	public void deleteArticle(String id) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("delete from el_post where id=?",new String[]{id});
		db.close();
	}

	
}
