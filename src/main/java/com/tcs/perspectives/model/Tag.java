package com.tcs.perspectives.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A submenu tag with its id and menu label, ordered by the label.
 * 
 */
public class Tag implements Comparable<Tag>{
	
	private String tagId;
	private String menu;
	
	/**
	 * Unlike the other parsers, this never returns null. A missing key leaves that field null and
	 * the partly filled tag is still returned.
	 */
	public static Tag fromJson(final JSONObject jsonObject) {
		
		Tag tagInfo = new Tag();
		try {
			tagInfo.tagId = jsonObject.getString("tagid");
			tagInfo.menu = jsonObject.getString("menu");
		
		} catch(JSONException e) {
			Log.e("Exception", "JSON Exception");
		}
		
		return tagInfo;
		
	}

	/**
	 * @return the menu
	 */
	public String getMenu() {
		return menu;
	}

	/**
	 * @return the tagId
	 */
	public String getTagId() {
		return tagId;
	}

	@Override
	public int compareTo(Tag another){
		// Throws NullPointerException if either menu is null, which happens when "menu" was
		// missing in fromJson.
		return this.menu.compareTo(another.menu);
	}
}
