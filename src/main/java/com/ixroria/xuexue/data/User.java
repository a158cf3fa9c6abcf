/*
 * Holds one user's profile as private strings set by a thirteen-argument constructor. It is
 * Serializable, which Diary needs because it holds a User field. Only state, temp, picture and
 * name can change after construction; the other profile details stay fixed.
 */
package com.ixroria.xuexue.data;

import java.io.Serializable;

public class User implements Serializable {
	private String user_id;
	private String name;
	private String user_pic;
	private String study_language;	// 学习语言
	private String language_level;	// 语言等级
	private String gender;
	private String birthday;
	private String live_country;
	private String interests;
	private String description;
	private String state;
	private String visible;
	private String temp;
	
	/*
	 * constructor
	 */
	public User(String user_id, String name, String user_pic,
			String study_language, String language_level, String gender,
			String birthday, String live_country, String interests,
			String description, String state, String visible, String temp){
		// Arguments are stored in the order given, with no checks. Callers must pass all thirteen
		// strings in exactly this order, since swapping two, such as gender and birthday, still
		// compiles.
		this.user_id = user_id;
		this.name = name;
		this.user_pic = user_pic;
		this.study_language = study_language;
		this.language_level = language_level;
		this.gender = gender;
		this.birthday = birthday;
		this.live_country = live_country;
		this.interests = interests;
		this.description = description;
		this.state = state;
		this.visible = visible;
		this.temp = temp;
	}

	/*
	 * getter
	 */
	public String getName() {
		return name;
	}

	public String getUser_pic() {
		return user_pic;
	}

	public String getStudy_language() {
		return study_language;
	}

	public String getLanguage_level() {
		return language_level;
	}

	public String getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getLive_country() {
		return live_country;
	}

	public String getInterests() {
		return interests;
	}

	public String getDescription() {
		return description;
	}

	public String getUser_id() {
		return user_id;
	}

	public String getState() {
		return state;
	}

	public String getVisible() {
		return visible;
	}
	
	public String getTemp() {
		return temp;
	}
	
	/*
	 * setter
	 */
	public void setState(String state) {
		// The new value replaces the old one as given; no range or format is enforced here.
		this.state = state;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public void setUser_pic(String pic){
		this.user_pic = pic;
	}
	
	public void setName(String name){
		this.name = name;
	}

}
