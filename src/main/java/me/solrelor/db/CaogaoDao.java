/*
 * Keeps drafts in el_draft, one row per id, with the article content stored as a single data
 * string. showAllDraft rebuilds Article objects from that string for one user, while deleteDraft
 * and addArticle remove or insert a draft by id.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.util.Article;

import java.util.ArrayList;
import java.util.List;

public class CaogaoDao {
	Context context;
	DBHelper dbHelper;
	public CaogaoDao(Context context) {
		super();
		this.context = context;
		dbHelper = new DBHelper(context);
	}
	public List<Article> showAllDraft(String user_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from el_draft where user_id=?", new String[] { user_id });
		Article entity;
		List<Article> categotyDataList = new ArrayList<Article>();
		while (cursor.moveToNext()) {
			entity = ParseUtil.onJsonArticleData(cursor.getString(cursor
					.getColumnIndex("data")), 1);
			// Set after parsing, so the row's user_id and id take precedence over whatever the
			// parsed data contained.
			entity.setUser_id(cursor.getString(cursor.getColumnIndex("user_id")));
			entity.setId(cursor.getString(cursor.getColumnIndex("id")));
			categotyDataList.add(entity);
		}
		
		cursor.close();
		db.close();
		return categotyDataList;
	}
	/*
	 * 删除某稿子  
	 */
	public void deleteDraft(String id){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("delete from el_draft where id=?", new String[]{id});
		db.close();
	}
	public void addArticle(String post_id, String user_id,String state,String data,String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// id is the primary key, so inserting an id that is already stored fails with an
		// SQLException rather than overwriting the draft.
		db.execSQL(
				"insert into el_draft(id,post_id,user_id,state,data)values("
				+ "?,?,?,?,?)",
				new Object[] {id,post_id, user_id, state,data });
		db.close();
	}
}
