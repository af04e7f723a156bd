package com.melvotra.fqpassengergd.model;

/**
 * Holds one ride order. Until a setter runs, each field keeps its Java default: 0, null or false.
 * Pending and commented are separate flags, and nothing here keeps them from both being true.
 */
public class RideOrder {
  private long itid;
  private String postTime;
  private String status;
  private String fromPlace;
  private String toPlace;
  private boolean pending;
  private boolean commented;
  
  public void setItid(long itid) {
    this.itid = itid;
  }
  
  public void setPostTime(String postTime) {
    this.postTime = postTime;
  }
  
  public void setPending(boolean pending) {
    this.pending = pending;
  }
  
  public boolean isPending() {
    return pending;
  }
  
  public long getItid() {
    return itid;
  }
  
  public void setStatus(String status) {
    this.status = status;
  }
  
  public void setCommented(boolean commented) {
    this.commented = commented;
  }
  
  public String getPostTime() {
    return postTime;
  }

  public void setFromPlace(String fromPlace) {
    this.fromPlace = fromPlace;
  }
  
  public String getStatus() {
    return status;
  }

  public void setToPlace(String toPlace) {
    this.toPlace = toPlace;
  }
  
  public String getFromPlace() {
    return fromPlace;
  }
  
  public String getToPlace() {
    return toPlace;
  }
  
  public boolean isCommented() {
    return commented;
  }
}
