/*
 * Keeps the current user's forest list in el_user_forest, one row per user id and forest id (cid).
 * showAllTree reads the rows back as Tree objects sorted by tree_order, while the other methods
 * add, relabel, reorder or delete rows. addTreeName writes the full set of columns;
 * addInviteTreeName writes a smaller set for forests the user was invited to. Each method opens a
 * database from dbHelper and closes it before returning.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.treeaddwritedemo.util.Tree;

import java.util.ArrayList;
import java.util.List;

public class TreeListDao {
	Context context;
	DBHelper dbHelper;
	List<String> treeName = new ArrayList<String>();

	public TreeListDao(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context);
	}

	/**
	 * 显示当前用户的所有森林列表
	 * 
	 * @param userid
	 * @return
	 */
	public List<Tree> showAllTree(String userid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.rawQuery(
				"select * from el_user_forest where user_id=? order by tree_order asc",
				new String[] { userid });
		List<Tree> treeDataList = new ArrayList<Tree>();
		while (cur.moveToNext()) {
			Tree entity = new Tree();
			entity.setLabel(cur.getString(cur.getColumnIndex("label")));
			entity.setDisplay_name(cur.getString(cur.getColumnIndex("display_name")));
			entity.setType(cur.getString(cur.getColumnIndex("type")));
			// The Tree id is filled from cid, the same value addTreeName writes from getId();
			// create_date and tree_order are not read, so those stay unset on the returned Tree.
			entity.setId(cur.getString(cur.getColumnIndex("cid")));
			entity.setIs_main(cur.getString(cur.getColumnIndex("is_main")));
			entity.setCode(cur.getString(cur.getColumnIndex("code")));
			entity.setIs_owner(cur.getString(cur.getColumnIndex("is_owner")));
			entity.setNum_image(cur.getString(cur.getColumnIndex("num_image")));
			entity.setNum_member(cur.getString(cur.getColumnIndex("num_member")));
			treeDataList.add(entity);
		}
		cur.close();
		db.close();
		return treeDataList;
	}

	/**
	 * 判断当前用户的森林是否存在
	 * 
	 * @param user_id
	 * @param cid
	 * @return
	 */
	public boolean isExist(String user_id, String cid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cur = db.rawQuery(
				"select * from el_user_forest where user_id=? and cid=?",
				new String[] { user_id, cid });
		// The loop returns on its first pass, so it acts as an if: true as soon as one row
		// matches.
		while (cur.moveToNext()) {
			cur.close();
			db.close();
			return true;
		}
		cur.close();
		db.close();
		return false;
	}

	/**
	 * 删除森林名称
	 * 
	 * @param id
	 */
	public void deleteTreeName(String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes by cid alone, so the forest is removed for every user who has it, not only the
		// current one.
		db.execSQL("delete from el_user_forest where cid=?", new String[] { id });
		db.close();
	}

	public void deleteTrees() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// With no condition this clears every user's forest rows.
		db.execSQL("delete from el_user_forest");
		db.close();
	}

	/**
	 * 添加森林名称
	 * 
	 * @param entity
	 * @param user_id
	 */
	public void addTreeName(Tree entity, String user_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Nothing here prevents a second row for the same user and cid; isExist can be checked
		// first.
		db.execSQL("insert into el_user_forest(user_id,cid,is_owner,is_main," +
				"label,display_name,type,code,tree_order,create_date,num_member,num_image)values(?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { user_id, entity.getId(),entity.getIs_owner(),
				entity.getIs_main(), entity.getLabel(), entity.getDisplay_name(), entity.getType(),
				entity.getCode(),entity.getOrder(), entity.getCreate_date(),entity.getNum_member(),entity.getNum_image()});
		db.close();
	}
	
	/**
	 * 添加受邀加入的森林名称
	 * 
	 * @param entity
	 * @param user_id
	 */
	public void addInviteTreeName(Tree entity,String user_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// code, create_date, num_member and num_image are not written, so those columns take
		// whatever default the table defines.
		db.execSQL("insert into el_user_forest(user_id,cid,is_owner,is_main," +
				"label,display_name,type,tree_order)values(?,?,?,?,?,?,?,?)",
				new Object[] { user_id, entity.getId(),entity.getIs_owner(),
				entity.getIs_main(), entity.getLabel(), entity.getDisplay_name(),entity.getType(),
				entity.getOrder()});
		db.close();
	}
	public void updateDataLabel(String newname, String user_id, String id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only this user's row for the forest is relabelled; display_name is left as it was.
		db.execSQL("update el_user_forest set label=? where user_id=? and cid=?", new String[] {
				newname, user_id, id });
		db.close();
	}

	public void updateDataOrder(String order, String user_id, String tree_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The order is bound as a string.
		db.execSQL("update el_user_forest set tree_order=? where user_id=? and cid=?", new String[] {
				order, user_id, tree_id });
		db.close();
	}
}
