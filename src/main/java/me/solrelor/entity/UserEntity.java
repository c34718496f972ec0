/*
 * Holds a user's five string fields (user id, display name, mobile, key and union id), set and
 * read through plain accessors with no validation or copying, so each stays null until its setter
 * runs.
 */
package me.solrelor.entity;

public class UserEntity {

	private String user_id;

	private String display_name;

	private String mobile;

	private String key;

	private String union_id;

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setUnion_id(String union_id) {
		this.union_id = union_id;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getDisplay_name() {
		return display_name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getKey() {
		return key;
	}

	public String getUnion_id() {
		return union_id;
	}
}
