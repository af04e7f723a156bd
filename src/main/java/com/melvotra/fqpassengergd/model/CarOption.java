/*
 * Holds one hireable car type from the car-info reply, plus per-choice state: number starts at 1
 * and is sent as the count, and the EditText attached through setEditText supplies the remark.
 */
package com.melvotra.fqpassengergd.model;

import android.widget.EditText;

public class CarOption {
  
  private String id;
  private String name;
  private String icon;
  private int number;
  private EditText editText;
  
  public CarOption(String id, String name, String icon) {
    this.id = id;
    this.name = name;
    this.icon = icon;
    number = 1;
  }
  
  public int getNumber() {
    return number;
  }
  
  public void setNumber(int number) {
    this.number = number;
  }
  
  public void setEditText(EditText editText) {
    this.editText = editText;
  }
  
  public EditText getEditText() {
    return editText;
  }

  public String getName() {
    return name;
  }
  
  public String getIcon() {
    return icon;
  }
}
