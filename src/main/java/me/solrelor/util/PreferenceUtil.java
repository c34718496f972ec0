/*
 * Static helpers that read and write app preferences, keeping each value type in its own private
 * preferences file: booleans in login, strings in kk and ints in tree_position. Every write uses
 * commit, which saves synchronously before it returns.
 */
package me.solrelor.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	public static void putBoolean(String key, Context context, boolean value) {
		SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static boolean getBoolean(String key, Context context) {
		SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		// A key that was never stored reads as false.
		return sp.getBoolean(key, false);
	}

	public static void putString(String key, Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences("kk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getString(String key, Context context) {
		SharedPreferences sp = context.getSharedPreferences("kk", Context.MODE_PRIVATE);
		// A key that was never stored returns null, so callers must handle a user who has not
		// saved one.
		return sp.getString(key, null);

	}

	// 存整形类型
	public static void putInt(String key, Context context, int value) {
		SharedPreferences sp = context.getSharedPreferences("tree_position", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	// 取整形变量
	public static int getInt(String key, Context context) {
		SharedPreferences sp = context.getSharedPreferences("tree_position", Context.MODE_PRIVATE);
		// A key that was never stored reads as 0, so a missing tree_position selects index 0.
		return sp.getInt(key, 0);
	}

	// 清除SharedPreferences
	public static void clearUserKey(Context context) {
		SharedPreferences sp = context.getSharedPreferences("kk", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Clears the whole kk file, removing every stored string, not only the user key.
		editor.clear();
		editor.commit();
	}
}
