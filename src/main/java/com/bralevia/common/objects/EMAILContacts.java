/*
 * Holds one email contact's name and address plus a selection flag, kept only in memory with no
 * JSON reading or writing. The two-argument constructor passes both values through the setters.
 * The empty constructor leaves name and email null and selected false until they are set.
 */
package com.bralevia.common.objects;

public class EMAILContacts {
  
  public static final String TABLE_NAME = "tbl_sms_contacts";
  
  public static final String NAME = "name";
  public static final String EMAIL = "email";
  public static final String PICTURE = "picture";
  
  private String s_name;
  private String s_email;
  private String s_picture;
  
  /**
   * Defaults to false; only setSelected changes it.
   */
  private boolean selected;
  
  public EMAILContacts() {}
  
  public EMAILContacts(String name, String email) {
    try {
      
      setName(name);
      setEmail(email);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void setName(String name) {
    this.s_name = name;
  }
  
  public String getName() {
    return this.s_name;
  }
  
  public void setEmail(String email) {
    this.s_email = email;
  }
  
  public String getEmail() {
    return this.s_email;
  }
  
  public boolean isSelected() {
    return selected;
  }
  
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
  
}
