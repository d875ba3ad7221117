/*
 * Fixed holder of a check int, a title and a description, with no setters; create is a static
 * factory that only calls the constructor.
 */
package com.ixtalor.sdk.data.model;

public class PermissionsDescription {

  private final int check;
  private final String title;
  private final String description;

  public PermissionsDescription(int check, String title, String description) {
    this.check = check;
    this.title = title;
    this.description = description;
  }

  public static PermissionsDescription create(int check, String title, String description) {
    return new PermissionsDescription(check, title, description);
  }

  public int getCheck() {
    return check;
  }

  public String getDescription() {
    return description;
  }

  public String getTitle() {
    return title;
  }
}
