/*
 * Stores a newly added forest from an AddTreeEntity as one row of el_forest, opening a writable
 * database from dbHelper and closing it after the insert.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import me.solrelor.entity.AddTreeEntity;

public class TreeListAddDao {
	Context context;
	DBHelper dbHelper;
	List<String> treeName = new ArrayList<String>();

	public TreeListAddDao(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context);
	}
	/**
	 * 添加森林名称
	 * 
	 * @param entity
	 * @param user_id
	 */
	public void addTreeName(AddTreeEntity entity,String user_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// num_member is always written as 0 and num_image as an empty string, whatever the entity
		// holds.
		db.execSQL("insert into el_forest(id,cover,display_name,type," +
				"num_member,num_image,create_date)values(?,?,?,?,?,?,?)",
				new Object[] {entity.getId(),entity.getCover(),entity.getDisplay_name(),
				entity.getType(),0,"",entity.getCreate_date()});
		db.close();
	}
}
