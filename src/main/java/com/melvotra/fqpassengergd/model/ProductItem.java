/*
 * Plain holder for one product row. Every field is a String, price included, stored as given with
 * no parsing or checks, and stays null until its setter runs; ProductListFragment fills all seven
 * from the keys descript, picurl, price, tag, title, url and unit.
 */
package com.melvotra.fqpassengergd.model;

public class ProductItem {

  private String url;
  private String title;
  private String description;
  private String pictureUrl;
  private String price;
  private String tag;
  private String unit;
  
  public String getUnit() {
    return unit;
  }
  
  public void setUnit(String unit) {
    this.unit = unit;
  }
  
  public String getUrl() {
    return url;
  }
  
  public void setUrl(String url) {
    this.url = url;
  }
  
  public String getTitle() {
    return title;
  }
  
  public void setTitle(String title) {
    this.title = title;
  }
  
  public String getDescription() {
    return description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }
  
  public String getPictureUrl() {
    return pictureUrl;
  }
  
  public void setPictureUrl(String pictureUrl) {
    this.pictureUrl = pictureUrl;
  }
  
  public String getPrice() {
    return price;
  }
  
  public void setPrice(String price) {
    this.price = price;
  }
  
  public String getTag() {
    return tag;
  }
  
  public void setTag(String tag) {
    this.tag = tag;
  }
}
