/*
 * Caches member data per tree in el_member_info as one raw string per tree_id, parsed into
 * CloudAlbumUser objects on read. Because tree_id is the primary key, replacing the cache means
 * calling deleteMemberData before addMemberInfo, and isExist tells whether a row is present.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.treeaddwritedemo.global.ParseUtil;
import com.example.treeaddwritedemo.util.CloudAlbumUser;

import java.util.ArrayList;
import java.util.List;

public class MemberInfoDao {
	Context context;
	DBHelper dbHelper;
	public MemberInfoDao(Context context) {
		super();
		this.context = context;
		dbHelper=new DBHelper(context);
	}
	public void addMemberInfo(String data,String tree_id) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("insert into el_member_info(tree_id,data)values("
				+ "?,?)",
				new Object[]{tree_id,data});
		db.close();
	}
	public List<CloudAlbumUser> showMemberList(String tree_id) {
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from el_member_info where tree_id=?", new String[]{tree_id});
		List<CloudAlbumUser>  entity=new ArrayList<CloudAlbumUser>();
		while (cursor.moveToNext()) {
			// Column 1 is data, following the table's declared order; the primary key allows at
			// most one row, and with none the empty list created above is returned.
			entity=ParseUtil.onJsonUsers(cursor.getString(1));
		}
		cursor.close();
		db.close();
		return entity;
	}
	public boolean isExist(String tree_id){
		boolean exist=true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from el_member_info where tree_id=?", new String[] {  tree_id });
		if(!cursor.moveToNext()){
			exist=false;
		}
		cursor.close();
		db.close();
		return exist;
	}
	public void deleteMemberData(String tree_id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("delete from el_member_info where tree_id=?",new String[]{tree_id});
		db.close();
	}
}
