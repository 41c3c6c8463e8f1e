/*
 * Holds a text label that toString returns, an enabled flag that starts false, and an item list
 * that is always a new empty list.
 */
package com.hg.ebook;

import java.util.ArrayList;

public class FormElement {
  public String text = "";
  protected boolean enabled = false;
  
  public FormElement() {
  }
  
  public FormElement(String text) {
    this.text = text;
  }
  
  public String toString() {
    return text;
  }
  
  public ArrayList getItems() {
    return new ArrayList();
  }
  
  public boolean isEnabled() {
    return enabled;
  }
}
