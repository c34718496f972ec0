/*
 * Holds one item's id, URL array, name, avatar, content and time as public fields with no
 * accessors.
 */
package me.solrelor.entity;

public class MyBean  {
	public int id;

	public String[] urls;

	public String name;

	// 头像
	public String avator;
	
	// 内容
	public String content;

	public String time;
	
}
