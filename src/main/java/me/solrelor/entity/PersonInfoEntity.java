/*
 * Carries four strings for one person (id, avatar, display name and intro) through plain setters
 * and getters with no checks, so each field stays null until its setter runs.
 */
package me.solrelor.entity;

public class PersonInfoEntity {
	
	/**
	 * The id is a String, so any text set by a caller is accepted unchanged.
	 */
	private String id;
	private String avatar;
	private String display_name;
	private String intro;
	public void setId(String id) {
		this.id = id;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	public void setDisplay_name(String display_name) {
		this.display_name = display_name;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getId() {
		return id;
	}
	public String getAvatar() {
		return avatar;
	}
	public String getDisplay_name() {
		return display_name;
	}
	public String getIntro() {
		return intro;
	}
	

}
