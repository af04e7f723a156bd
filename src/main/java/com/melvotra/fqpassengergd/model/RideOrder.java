package com.melvotra.fqpassengergd.model;

/**
 * Holds one ride order. Until a setter runs, each field keeps its Java default: 0, null or false.
 * Finished and cancelled are separate flags, and nothing here keeps them from both being true.
 */
public class RideOrder {
  private long time;
  private String startAddress;
  private String endAddress;
  private String remark;
  private String phone;
  private boolean finished;
  private boolean cancelled;
  
  public void setTime(long time) {
    this.time = time;
  }
  
  public void setStartAddress(String startAddress) {
    this.startAddress = startAddress;
  }
  
  public void setFinished(boolean finished) {
    this.finished = finished;
  }
  
  public boolean isFinished() {
    return finished;
  }
  
  public long getTime() {
    return time;
  }
  
  public void setEndAddress(String endAddress) {
    this.endAddress = endAddress;
  }
  
  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }
  
  public String getStartAddress() {
    return startAddress;
  }

  public void setRemark(String remark) {
    this.remark = remark;
  }
  
  public String getEndAddress() {
    return endAddress;
  }

  public void setPhone(String phone) {
    this.phone = phone;
  }
  
  public String getRemark() {
    return remark;
  }
  
  public String getPhone() {
    return phone;
  }
  
  public boolean isCancelled() {
    return cancelled;
  }
}
