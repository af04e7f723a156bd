/*
 * Holds a long timestamp and a text, both set only by the constructor and then read through
 * getters.
 */
package com.melvotra.fqpassengergd.model;

public class TimedText {
  
  private long timestamp;
  private String text;
  
  public TimedText(long timestamp, String text) {
    this.timestamp = timestamp;
    this.text = text;
  }
  
  public long getTimestamp() {
    return timestamp;
  }
  
  public String getText() {
    return text;
  }
}
