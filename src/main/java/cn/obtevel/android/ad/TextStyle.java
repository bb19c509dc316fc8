/*
 * Holds text styling for an ad, with default text and background colors in #AARRGGBB form and an
 * alpha of 255. Each setter also sets a flag, so callers can tell a value that was set explicitly
 * from a default, even when both are equal. The items list starts empty, and getItems returns that
 * same list, so callers change it in place.
 */
package cn.obtevel.android.ad;

import java.util.ArrayList;

public final class TextStyle
{
  private String textColor = "#ffffffff";
  private String backgroundColor = "#ff000000";
  private int alpha = 255;
  private boolean textColorSet = false;
  private boolean backgroundColorSet = false;
  private boolean alphaSet = false;
  private ArrayList items = null;
  
  public TextStyle()
  {
    this.items = new ArrayList();
  }
  
  public final int getAlpha()
  {
    return this.alpha;
  }
  
  public final void setAlpha(int alpha)
  {
    this.alpha = alpha;
    this.alphaSet = true;
  }
  
  public final void setTextColor(String textColor)
  {
    this.textColor = textColor;
    this.textColorSet = true;
  }
  
  public final String getTextColor()
  {
    return this.textColor;
  }
  
  public final void setBackgroundColor(String backgroundColor)
  {
    this.backgroundColor = backgroundColor;
    this.backgroundColorSet = true;
  }
  
  public final boolean isTextColorSet()
  {
    return this.textColorSet;
  }
  
  public final String getBackgroundColor()
  {
    return this.backgroundColor;
  }
  
  public final boolean isBackgroundColorSet()
  {
    return this.backgroundColorSet;
  }
  
  protected final boolean isAlphaSet()
  {
    return this.alphaSet;
  }
  
  public final ArrayList getItems()
  {
    return this.items;
  }
}
