/*
 * Pairs a label with a checked flag that starts false and changes only through setChecked; the
 * label is fixed at construction.
 */
package com.melvotra.fqpassengergd.model;

public class SelectableItem {
  
  private String label;
  private boolean checked;
  
  public SelectableItem(String label) {
    this.label = label;
    checked = false;
  }
  
  public String getLabel() {
    return label;
  }
  
  public void setChecked(boolean checked) {
    this.checked = checked;
  }
  
  public boolean isChecked() {
    return checked;
  }
}
