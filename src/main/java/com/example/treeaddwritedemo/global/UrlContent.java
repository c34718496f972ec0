/*
 * Collects the endpoint addresses, query fragments, header name and value, and local folder path
 * that requests and file paths are built from; constants ending in "=" expect a value appended.
 */
package com.example.treeaddwritedemo.global;

import android.os.Environment;

public class UrlContent {
	//获取所有树列表
	public static final String HTTP_TREE_URL="https://api.example/api/tree/list";
	//获取某树下面所拥有的目录
	public static final String HTTP_ALL_CATEGORY_URL="https://api.example/api/category/list";
	/**
	 * The tree id is appended directly, e.g. "...list?tree_id=5".
	 */
	public static final String HTTP_ITEM_CATEGORY_URL="https://api.example/api/category/list?tree_id=";
	//提交资源
	public static final String HTTP_WRITEING_POST="https://api.example/api/post/";
	public static final String HTTP_WRITEING_PUT="https://api.example/api/post/";
	public static final String HTTP_PIC_PUT="post/";
	//提交图片
	public static final String HTTP_IMG_URL="http://img.example/post/";

	/**
	 * 获取资源列表
	 * 包含时间线、云相册
	 */
	public static final String HTTP_ARTICLE_URL="https://api.example/api/post/";

	//获取时间线
	public static final String HTTP_TIMELINE_URL_TREE_ID="https://api.example/api/timeline?tree_id=";
	/**
	 * Follows the tree id: "...timeline?tree_id=5&page=2".
	 */
	public static final String HTTP_TIMELINE_URL_PAGE="&page=";
	public static final String HTTP_TIMELINE_URL_CATE_ID="&cate_id=";
	//获取云相册
	public static final String HTTP_CLOUDALBUM_URL="https://api.example/api/resource/list?page=";
	/**
	 * Follows the page number: "...list?page=1&tree_id=5".
	 */
	public static final String HTTP_PAT_CLOUDALBUM_URL="&tree_id=";

	/**
	 * Header name paired with the value below.
	 */
	public static final String HTTP_HEADER_NAME="X-EL-KEY";
	public static final String HTTP_HEADER_KEY="YOUR_API_KEY";

	/**
	 * Evaluated once at class load; not final, so reassignment affects all readers.
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/formats/";
}
