/*
 * Holds one friend's id, name, link and picture URL plus a selection flag, parsed from JSON and
 * written back to JSON text. The JSON constructor sets the fields in order and prints the first
 * exception, after which later fields stay unset. The two-string constructor sets only id and
 * name.
 */
package com.bralevia.common.objects;

import org.json.JSONObject;

public class Friends {
  
  public static final String TABLE_NAME = "tbl_friends";
  
  public static final String ID = "id";
  public static final String NAME = "name";
  public static final String LINK = "link";
  public static final String PICTURE = "picture";
  
  private String f_id;
  private String f_name;
  private String f_link;
  private String f_picture;
  
  private boolean selected;
  
  public Friends() {}
  
  public Friends(JSONObject object){
		try {
			setId(object.optString(ID));
			setName(object.optString(NAME).trim());
			setLink(object.optString(LINK).trim());
			// The picture is expected as an object of the form {"data":{"url":...}}. optString
			// returns a nested object as its JSON text, which is parsed again here. If the key is
			// missing or the text lacks data, the exception is caught and the picture stays null.
			String pic = object.optString(PICTURE).trim();
			if(pic != null){
			  setPicture(new JSONObject(pic).getJSONObject("data").optString("url"));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the picture as the flat URL, not the data/url object the constructor expects, so
	 * parsing this output back leaves the picture null.
	 */
	public String toString() {
    JSONObject jObject = new JSONObject();
    try {
      
      jObject.put(ID, getId());
      jObject.put(NAME, getName());
      jObject.put(LINK, getLink());
      jObject.put(PICTURE, getPicture());
      
     } catch (Exception e) {
       e.printStackTrace();
     }
     return jObject.toString();
	}
	
  public Friends(String id, String name) {
    this.f_id = id;
    this.f_name = name;
  }
  
  public void setId(String id) {
    this.f_id = id;
  }
  
  public String getId() {
    return this.f_id;
  }
  
  public void setName(String name) {
    this.f_name = name;
  }
  
  public String getName() {
    return this.f_name;
  }
  
  public void setLink(String link) {
    this.f_link = link;
  }
  
  public String getLink() {
    return this.f_link;
  }
  
  public void setPicture(String pic) {
    this.f_picture = pic;
  }
  
  public String getPicture() {
    return this.f_picture;
  }
  
  public boolean isSelected() {
    return selected;
  }
  
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
  
}
