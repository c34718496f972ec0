/*
 * Stores the logged-in user's account and profile in el_user. Depending on the method, rows are
 * found by id, key or mobile: login data (key, mobile, unionid) is written by addUserInfo and
 * updated through key or mobile, while profile fields (avatar, display_name, intro) are read and
 * written by id. Each method opens its own database from dbHelper and closes it before returning.
 * Read methods return an empty entity, never null, when no row matches.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import me.solrelor.entity.PersonInfoEntity;
import me.solrelor.entity.UserEntity;

public class UserInfoDao {
	Context context;
	DBHelper dbHelper;

	public UserInfoDao(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context);
	}

	/**
	 * 添加当前用户登录信息
	 * 
	 * @param entity
	 */
	public void addUserInfo(UserEntity entity) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Only id, key, display_name, mobile and unionid are written; avatar and intro stay unset
		// until updatePersonInfo or the single-field updates run.
		db.execSQL("insert into el_user(id,key,display_name,mobile,unionid)values(?,?,?,?,?)",
				new Object[] {
				entity.getUser_id(), entity.getKey(), entity.getDisplay_name(),entity.getMobile(),entity.getUnion_id() });
		db.close();
	}

	/**
	 * 判断mobile是否存在
	 * 
	 * @param mobile
	 * @return
	 */
	public boolean isMobileExist(String mobile) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cur = db.rawQuery("select * from el_user where mobile=?", new String[] { mobile });
		// Returns true on the first matching row, so the loop body runs at most once.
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
	 * 查看当前用户信息
	 * 
	 * @param key
	 * @return
	 */
	public UserEntity showUserInfo(String key) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The entity exists before the query, so a key with no row yields a UserEntity with no
		// fields set; if several rows share the key, the last row's values win because each pass
		// overwrites them.
		UserEntity entity = new UserEntity();
		Cursor cur = db.rawQuery("select * from el_user where key=?", new String[] { key });
		while (cur.moveToNext()) {
			entity.setUser_id(cur.getString(cur.getColumnIndex("id")));
			entity.setMobile(cur.getString(cur.getColumnIndex("mobile")));
			entity.setUnion_id(cur.getString(cur.getColumnIndex("unionid")));
			// The key itself is not copied back into the returned entity.
			entity.setDisplay_name(cur.getString(cur.getColumnIndex("display_name")));
		}
		cur.close();
		db.close();
		return entity;
	}
	
	/**
	 * 更新当前用户key
	 * 
	 * @param mobile
	 * @param key
	 */
	public void updateKey(String mobile, String key) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Here mobile finds the row and key changes; every row with this mobile gets the new key.
		db.execSQL("update el_user set key=? where mobile=? ", new String[] { key, mobile });
		db.close();
	}

	/**
	 * 更新当前用户mobile
	 * 
	 * @param mobile
	 * @param key
	 */
	public void updateMobile(String mobile, String key) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The reverse of updateKey: key finds the row and mobile changes.
		db.execSQL("update el_user set mobile=? where key=? ", new String[] { mobile, key });
		db.close();
	}
	/**
	 * 更新当前用户微信登陆信息
	 * 
	 * @param id
	 * @param key
	 */
	public void updateWx(String id, String key) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The id argument is written to unionid, not to the user id column.
		db.execSQL("update el_user set unionid=? where key=? ", new String[] { id, key });
		db.close();
	}

	/**
	 * 编辑个人信息
	 * 
	 * @param entity
	 * @param user_id
	 */
	public void updatePersonInfo(PersonInfoEntity entity, String user_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All three profile fields are overwritten together, so a value the entity leaves unset
		// replaces what was stored.
		db.execSQL("update el_user set avatar=? , display_name=?," +
				"intro=? where id=? ",
				new String[] {entity.getAvatar(),entity.getDisplay_name(), entity.getIntro(), user_id });
		db.close();
	}

	/**
	 * 查询个人信息
	 * 
	 * @param id
	 * @return
	 */
	public PersonInfoEntity showMineInfo(String id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Runs the same query as showPersonInfo but leaves the entity's id unset.
		PersonInfoEntity entity = new PersonInfoEntity();
		Cursor cur = db.rawQuery("select * from el_user where id=?", new String[] { id });
		// Each pass overwrites the fields, so with several rows for the id the last one's values
		// are returned.
		while (cur.moveToNext()) {
			entity.setAvatar(cur.getString(cur.getColumnIndex("avatar")));
			entity.setDisplay_name(cur.getString(cur.getColumnIndex("display_name")));
			entity.setIntro(cur.getString(cur.getColumnIndex("intro")));
		}
		cur.close();
		db.close();
		return entity;
	}

	/**
	 * 更新个人名称
	 * 
	 * @param name
	 * @param user_id
	 */
	public void updatePersonName(String name, String user_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("update el_user set display_name=? where id=? ", new String[] { name, user_id });
		db.close();
	}

	/**
	 * 更新个人介绍
	 * 
	 * @param intro
	 * @param user_id
	 */
	public void updatePersonIntro(String intro, String user_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("update el_user set intro=? where id=? ", new String[] { intro, user_id });
		db.close();
	}

	/**
	 * 更新个人头像url
	 * 
	 * @param imgString
	 * @param user_id
	 */
	public void updatePersonAvatar(String imgString, String user_id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.execSQL("update el_user set avatar=? where id=? ",
				new String[] { imgString, user_id });
		db.close();
	}

	/**
	 * 查询个人信息
	 * 
	 * @param userid
	 * @return
	 */
	public PersonInfoEntity showPersonInfo(String userid) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		PersonInfoEntity entity = new PersonInfoEntity();
		Cursor cur = db.rawQuery("select * from el_user where id=?", new String[] { userid });
		while (cur.moveToNext()) {
			// Unlike showMineInfo, this fills the id from the row, so a missing id on the result
			// means no row matched.
			entity.setId(cur.getString(cur.getColumnIndex("id")));
			entity.setDisplay_name(cur.getString(cur.getColumnIndex("display_name")));
			entity.setAvatar(cur.getString(cur.getColumnIndex("avatar")));
			entity.setIntro(cur.getString(cur.getColumnIndex("intro")));
		}
		cur.close();
		db.close();
		return entity;
	}

	/**
	 * 删除帐号
	 * 
	 * @param key
	 */
	public void deleteKey(String key) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Removes every row with this key; afterwards showUserInfo for the same key returns an
		// empty UserEntity.
		db.execSQL("delete from el_user where key=? ", new String[] { key });
		db.close();
	}

}
