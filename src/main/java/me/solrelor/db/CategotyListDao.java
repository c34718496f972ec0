/*
 * Records a user's subcategories in el_user_category: addCategory inserts one TimelineEntity under
 * a tree and category, showAllCategory lists the entries of a category, and isCategoryExist
 * reports whether a category and subcategory pair is already stored, so callers can avoid
 * inserting duplicate rows.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.entity.TimeLineFourEntity;

public class CategotyListDao {
	Context context;
	DBHelper dbHelper;
	public CategotyListDao(Context context) {
		super();
		this.context = context;
		dbHelper = new DBHelper(context);
	}
	public void addCategory(TimeLineFourEntity.TimelineEntity  entity,String tree_id,String cate_id,String user_id ) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL(
				"insert into el_user_category(user_id,tree_id , cate_id ,subcate_id ,name ,date)values("
				+ "?,?,?,?,?,?)",
				new Object[] {user_id,tree_id, cate_id,entity.getSubcate_id(),entity.getName(),entity.getDate() });
		db.close();
	}
	public List<TimeLineFourEntity.TimelineEntity> showAllCategory(String cate_id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from el_user_category where cate_id=?", new String[] {  cate_id });
		TimeLineFourEntity.TimelineEntity  entity;
		List<TimeLineFourEntity.TimelineEntity> categotyDataList = new ArrayList<TimeLineFourEntity.TimelineEntity> ();
		while (cursor.moveToNext()) {
			// Logs the total row count, not the current row, once per iteration.
			Log.e("ceshi", cursor.getCount()+"");
			entity=new TimeLineFourEntity.TimelineEntity();
			// date is a text column but is read with getInt, which converts a numeric string;
			// non-numeric text reads as 0.
			entity.setDate(cursor.getInt(cursor.getColumnIndex("date")));
			entity.setSubcate_id(cursor.getInt(cursor.getColumnIndex("subcate_id")));
			entity.setName(cursor.getString(cursor.getColumnIndex("name")));
			categotyDataList.add(entity);
		}
		cursor.close();
		db.close();
		return categotyDataList;
	}
	public boolean isCategoryExist(String cate_id,String subcate_id){
		boolean exist=true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Arguments are bound as strings; the integer-affinity columns convert numeric text before
		// comparing, so "5" matches a stored 5.
		Cursor cursor = db.rawQuery("select * from el_user_category where cate_id=? and subcate_id=?", new String[] {  cate_id,subcate_id });
		if(!cursor.moveToNext()){
			exist=false;
		}
		cursor.close();
		db.close();
		return exist;
	}
}
