/*
 * Holds the data behind one event button: its icon, target url and type, plus the title and type
 * used when it is saved as a favorite.
 */
package com.fenbevio.events;

import android.widget.ImageView;

public class Button {
  /**
   * Null until setImageView is called; it is the only field that can change after construction.
   */
  private ImageView imageView;

  private String icon;
  private String url;
  private String type;
  private String favoriteTitle;
  private String favoriteType;

  public Button(String icon, String url, String type, String favoriteTitle,
          String favoriteType) {
    this.icon = icon;
    this.url = url;
    this.type = type;

    this.favoriteTitle = favoriteTitle;
    this.favoriteType = favoriteType;
  }

  public String getIcon() {
    return icon;
  }

  public String getUrl() {
    return url;
  }

  public String getType() {
    return type;
  }

  public String getFavoriteTitle() {
    return favoriteTitle;
  }

  public String getFavoriteType() {
    return favoriteType;
  }

  public ImageView getImageView() {
    return imageView;
  }

  public void setImageView(ImageView imageView) {
    this.imageView = imageView;
  }
}
