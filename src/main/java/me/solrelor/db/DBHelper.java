/*
 * Creates and opens the local SQLite file TreeTfl.db at schema version 1 for the DAO classes, each
 * of which builds its own DBHelper. onCreate runs only when the file does not yet exist and
 * creates thirteen tables in one pass. onUpgrade does nothing, so changing a table definition here
 * has no effect on an installed database unless the version is raised and onUpgrade migrates it.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public DBHelper(Context context) {
		// A null factory uses the default cursors; version 1 is compared with the stored version
		// to choose between onCreate and onUpgrade.
		super(context,"TreeTfl.db",null,1);
	}
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		String sql_el_timeline = "CREATE TABLE el_timeline (" +
				"id integer primary key autoincrement" +
				",tree_id text" +
				",cate_id integer" +
				",post_id text" +
				",post text" +
				",user_id text)";

		String sql_el_mine_image = "CREATE TABLE el_mine_image (" +
				"id integer primary key autoincrement" +
				",post_id text" +
				",src text" +
				",desc text" +
				",date text" +
				",gps text" +
				",type integer) ";

		// el_trees keys rows by an autoincrement sub_id, leaving id free to repeat so that many
		// trees can be stored under one id.
		String sql_el_trees = "CREATE TABLE el_trees(sub_id integer primary key autoincrement" +
				",id text " +
				",post_id text" +
				",tree_id text" +
				",cate_id text) ";
		// el_post and el_draft use a text id as primary key, so their ids must be unique strings
		// supplied by the caller.
		String sql_el_post="CREATE TABLE el_post (" +
				"id text primary key" +
				",post_id text " +
				",active integer" +
				",publish_date text" +
				",user_id integer" +
				",title text" +
				",subtitle text" +
				",flag integer" +
				",cover_img text" +
				",content text" +
				",file_image text" +
				",status text" +
				",file_audio text" +
				",file_media text" +
				",location text" +
				", lng real" +
				",lat real" +
				", social_token text" +
				", template integer" +
				",state text" +
				",trees text) ";
		// tree_id is the primary key, so el_member_info holds at most one data row per tree.
		String sql_el_member_info = "CREATE TABLE el_member_info (" +
				"tree_id text primary key" +
				",data text) ";
		String sql_el_draft="CREATE TABLE el_draft (" +
				"id text primary key" +
				",post_id text" +
				",user_id integer" +
				",state text" +
				",data text) ";

		String sql_el_post_tree = "CREATE TABLE el_post_tree (" +
				"id integer primary key" +
				",post_id integer," +
				"tree_id integer," +
				"subcate_id integer," +
				"cate_id integer) ";

		String sql_el_user = "CREATE TABLE el_user (" +
				"id integer primary key " +
				", key text" +
				",family_id text" +
				", avatar text" +
				",username text" +
				",display_name text" +
				",mobile text" +
				",gender integer" +
				",intro text " +
				",point integer" +
				",unionid text) ";

		String sql_el_forest = "CREATE TABLE el_forest (" +
				"id integer primary key" +
				",avatar text" +
				",cover text" +
				",display_name text" +
				",type integer" +
				",create_date text" +
				",num_member text" +
				",num_image text)";
		String  sql_el_resource = "CREATE TABLE el_resource (" +
				"id integer primary key" +
				", user_id integer" +
				", file text" +
				",  type text" +
				", create_date text" +
				", update_date text" +
				",  date text" +
				", place text" +
				",  gps text" +
				", country text" +
				", city text" +
				",  exif text" +
				", status integer) ";
		String  sql_el_resource_tree = "CREATE TABLE el_resource_tree (" +
				"id integer primary key" +
				", resource_id integer" +
				",tree_id integer)  ";

		String  sql_el_user_forest = "CREATE TABLE el_user_forest (" +
				"id integer primary key autoincrement" +
				",  user_id integer" +
				", cid integer" +
				",  is_owner integer" +
				",  is_main integer" +
				", label text" +
				",type text" +
				", display_name text" +
				",code text" +
				", tree_order integer" +
				",create_date text" +
				",num_image integer" +
				",num_member integer)";

		// Created as el_user_category, the name CategotyListDao reads and writes; its date column
		// has text affinity.
		String sql_el_category = "CREATE TABLE el_user_category(" +
				"id integer primary key autoincrement" +
				",user_id integer" +
				"," +
				" tree_id integer" +
				",  cate_id integer" +
				",  subcate_id integer" +
				", name text" +
				",date text)";
		// SQLiteOpenHelper runs onCreate in a transaction, so if any statement fails none of the
		// tables is kept.
		sqLiteDatabase.execSQL(sql_el_mine_image);
		sqLiteDatabase.execSQL(sql_el_member_info);
		sqLiteDatabase.execSQL(sql_el_trees);
		sqLiteDatabase.execSQL(sql_el_draft);
		sqLiteDatabase.execSQL(sql_el_post);
		sqLiteDatabase.execSQL(sql_el_post_tree);
		sqLiteDatabase.execSQL(sql_el_timeline);
		sqLiteDatabase.execSQL(sql_el_user);
		sqLiteDatabase.execSQL(sql_el_forest);
		sqLiteDatabase.execSQL(sql_el_resource);
		sqLiteDatabase.execSQL(sql_el_resource_tree);
		sqLiteDatabase.execSQL(sql_el_user_forest);
		sqLiteDatabase.execSQL(sql_el_category);
	}
	/**
	 * Left empty: raising the version would call this method and leave every existing table
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

	}
}
