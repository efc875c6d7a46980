/*
 * Parses a menu entry JSON object into its "item" label and "id" through fromJson, keeping any
 * submenu as the raw JSONArray. A failure at any step returns null.
 */
package com.tcs.perspectives.model;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * A menu item with its id and optional submenu.
 * 
 */
public class MenuGroup {

	String item;
	String id;
	private JSONArray submenu;

	public static MenuGroup fromJson(JSONObject jsonObject) {
		MenuGroup menuItem = new MenuGroup();
		Map<String, String> map = new HashMap<String, String>();
		try {
			menuItem.item = jsonObject.getString("item");
			menuItem.id = jsonObject.getString("id");
			// The submenu is stored only when it is present and non-empty; otherwise the submenu
			// field stays null. Every submenu element must be an object with "tagid" and "menu",
			// or the whole parse returns null.
			if (jsonObject.has("submenu") && jsonObject.getJSONArray("submenu") != null) {
				if (jsonObject.getJSONArray("submenu").length() > 0) {
					menuItem.submenu = jsonObject.getJSONArray("submenu");
					if (menuItem.submenu.length() != 0) {
						for (int i = 0; i < menuItem.submenu.length(); i++) {
							JSONObject object = menuItem.submenu.getJSONObject(i);
							map.put(object.getString("tagid"), object.getString("menu"));
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.d("Exception", "JSON Exception");
			return null;
		}
		return (menuItem);
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the item
	 */
	public String getItem() {
		return item;
	}
}
