/*
 * Stores tree links in el_trees grouped under a caller-supplied id: addTree adds one row,
 * showTrees reads all rows for an id back into ArticleTree objects, and deleteTrees or delete
 * clear them. Each call opens its own database and closes it before returning.
 */
package me.solrelor.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.example.treeaddwritedemo.util.ArticleTree;

import java.util.ArrayList;
import java.util.List;

public class ArticleTreeDao {
	Context context;
	DBHelper dbHelper;
	public ArticleTreeDao(Context context) {
		super();
		this.context = context;
		dbHelper=new DBHelper(context);
	}
	public void addTree(ArticleTree entity,String id){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		// The entity's id is written into post_id and read back from post_id by showTrees; sub_id
		// autoincrements, so repeated calls add duplicate rows instead of replacing them.
		db.execSQL("insert into el_trees(id,post_id,tree_id ,cate_id )values("
				+ "?,?,?,?)",
				new Object[]{id,entity.getId(),entity.getTree_id(),entity.getCate_id()});
		db.close();
	}
	/*
	 * 查询某id下的所有树
	 */
	public List<ArticleTree> showTrees(String id){
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from el_trees where id=? ", new String[]{id});
		ArticleTree entity;	
		List<ArticleTree> jiayuDataList=new ArrayList<ArticleTree>();
		while (cursor.moveToNext()) {
			entity=new ArticleTree();
			entity.setId(cursor.getString(cursor.getColumnIndex("post_id")));
			entity.setTree_id(cursor.getString(cursor.getColumnIndex("tree_id")));
			entity.setCate_id(cursor.getString(cursor.getColumnIndex("cate_id")));	
			jiayuDataList.add(entity);
		}
		cursor.close();
		db.close();
		return jiayuDataList;
	}
	/*
	 * 删除某id下所有的树
	 */
	public void deleteTrees(String id){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("delete from el_trees where id=?", new String[]{id});
		db.close();
	}
	public void delete(){
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		db.execSQL("delete from el_trees");
		db.close();
	}
}
