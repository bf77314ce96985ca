/*
 * Holds one phone contact's name and number plus a selection flag, kept only in memory with no
 * JSON reading or writing. The two-argument constructor routes both values through the setters.
 * The empty constructor leaves name and number null and selected false.
 */
package com.bralevia.common.objects;

public class SMSContacts {
  
  public static final String TABLE_NAME = "tbl_sms_contacts";
  
  public static final String NAME = "name";
  public static final String NUMBER = "number";
  public static final String PICTURE = "picture";
  
  private String s_name;
  private String s_number;
  private String s_picture;
  
  /**
   * Defaults to false; only setSelected changes it.
   */
  private boolean selected;
  
  public SMSContacts() {}
  
  public SMSContacts(String name, String number) {
    try {
      
      setName(name);
      setNumber(number);
      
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
  
  public void setNumber(String number) {
    this.s_number = number;
  }
  
  public String getNumber() {
    return this.s_number;
  }
  
  public boolean isSelected() {
    return selected;
  }
  
  public void setSelected(boolean selected) {
    this.selected = selected;
  }
  
}
