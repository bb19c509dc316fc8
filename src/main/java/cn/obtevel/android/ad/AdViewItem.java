/*
 * Builds one creative's view item from JSON. A mat_type of 0 selects the text-and-icon type and
 * any other value the image type. The constructor then reads whichever of source URL, style
 * colors, transparency and text the branch for that type's ordinal needs. Invalid colors are
 * logged and reset to null, and a required URL that is missing throws. Image bytes, the web view
 * and the index are set later through setters.
 */
package cn.obtevel.android.ad;

import android.graphics.Rect;

import org.json.JSONObject;

import cn.obtevel.android.ad.util.AdLog;

public final class AdViewItem
{
  private int index = 0;
  private String type = null;
  private String imageUrl = null;
  private String localPath = null;
  private String backgroundColor = null;
  private String foregroundColor = null;
  /**
   * Stays 100 when no style object is parsed; a parsed style without "transparent" sets it to -1.
   */
  private int transparency = 100;
  private String content = null;
  /**
   * Null until setImageData is called.
   */
  private byte[] imageData = null;
  private AdWebView webView = null;
  private AdInfo owner;
  
  protected AdViewItem(AdInfo owner, JSONObject json)
    throws Exception
  {
    this.owner = owner;
    int adSizeTier = EnvironmentInfo.getInstance().getAdSizeTier(AdInfo.contextOf(this.owner));
    int fontSize = EnvironmentInfo.getInstance().getFontSize(AdInfo.contextOf(this.owner));
    new Rect(scaleToDensity(0), scaleToDensity(0), scaleToDensity(adSizeTier), scaleToDensity(fontSize));
    // optInt gives 0 when mat_type is absent or not numeric, so a missing field also selects
    // TEXTICON.
    if (json.optInt("mat_type") == 0) {
      this.type = AdType.TEXTICON.getValue();
    } else {
      this.type = AdType.IMAGE.getValue();
    }
    if (this.type != null)
    {
      // Branches follow the ordinal of the AdType whose value matches type, so reordering AdType
      // constants changes which branch runs.
      switch (AdType.fromValue(this.type).ordinal())
      {
      case 0: 
        // banner_src is required in this branch; without it the item is not built and the caller
        // receives the exception.
        if (json.optString("banner_src", null) == null) {
          throw new Exception("读取资源url失败!!");
        }
        // localPath is derived from the same URL by AdLog.toLocalPath, pairing the remote source
        // with a local location.
        this.localPath = AdLog.toLocalPath(json.optString("banner_src", null));
        this.imageUrl = json.optString("banner_src", null);
        break;
      case 1: 
      {
        JSONObject style = json.optJSONObject("style");
        if (style != null)
        {
          this.backgroundColor = style.optString("bg_color", null);
          // A rejected color is logged and replaced by null, so getters return either a value that
          // passed isColor or null.
          if (!AdLog.isColor(this.backgroundColor))
          {
            AdLog.error(this, "颜色代码无法识别..." + this.backgroundColor);
            this.backgroundColor = null;
          }
          this.foregroundColor = style.optString("fg_color", null);
          if (!AdLog.isColor(this.foregroundColor))
          {
            AdLog.error(this, "颜色代码无法识别..." + this.foregroundColor);
            this.foregroundColor = null;
          }
          this.transparency = style.optInt("transparent", -1);
        }
        // Unlike the branch below, this one also requires icon_src and fails without it, even when
        // a style was read.
        if (json.optString("icon_src", null) == null) {
          throw new Exception("读取资源url失败!!");
        }
        this.localPath = AdLog.toLocalPath(json.optString("icon_src", null));
        this.imageUrl = json.optString("icon_src", null);
        this.content = json.optString("content", null);
        break;
      }
      // Reads style and text only; imageUrl and localPath stay null, and content is null when the
      // key is absent.
      case 2: 
      {
        JSONObject style = json.optJSONObject("style");
        if (style != null)
        {
          this.backgroundColor = style.optString("bg_color", null);
          if (!AdLog.isColor(this.backgroundColor))
          {
            AdLog.error(this, "颜色代码无法识别..." + this.backgroundColor);
            this.backgroundColor = null;
          }
          this.foregroundColor = style.optString("fg_color", null);
          if (!AdLog.isColor(this.foregroundColor))
          {
            AdLog.error(this, "颜色代码无法识别..." + this.foregroundColor);
            this.foregroundColor = null;
          }
          this.transparency = style.optInt("transparent", -1);
        }
        this.content = json.optString("content", null);
        break;
      }
      case 3: 
        // The "$" entry is used directly as the local path, with no remote URL; it is null when
        // absent.
        this.localPath = json.optString("$", null);
        break;
      // Any ordinal above 3 aborts construction.
      default: 
        throw new Exception("资源描述类型有误, viewType = " + this.type);
      }
    }
  }
  
  /**
   * Multiplies by screen density and truncates toward zero: 50 at density 1.5 gives 75, while 3 at
   * 1.5 gives 4 (4.5 truncated).
   */
  private int scaleToDensity(int value)
  {
    EnvironmentInfo.getInstance();
    return (int)(value * EnvironmentInfo.getDensity(AdInfo.contextOf(this.owner)));
  }
  
  public final String getType()
  {
    return this.type;
  }
  
  /**
   * Lets package code replace the parsed style after construction; unlike the constructor, no
   * isColor check is applied here.
   */
  protected final void setBackgroundColor(String backgroundColor)
  {
    this.backgroundColor = backgroundColor;
  }
  
  protected final void setTransparency(int transparency)
  {
    this.transparency = transparency;
  }
  
  public final void setWebView(AdWebView webView)
  {
    this.webView = webView;
  }
  
  public final void setImageData(byte[] imageData)
  {
    this.imageData = imageData;
  }
  
  public final String getLocalPath()
  {
    return this.localPath;
  }
  
  public final void setIndex(int index)
  {
    this.index = index;
  }
  
  protected final void setForegroundColor(String foregroundColor)
  {
    this.foregroundColor = foregroundColor;
  }
  
  protected final String getBackgroundColor()
  {
    return this.backgroundColor;
  }
  
  protected final int getTransparency()
  {
    return this.transparency;
  }
  
  protected final String getForegroundColor()
  {
    return this.foregroundColor;
  }
  
  public final String getContent()
  {
    return this.content;
  }
  
  public final byte[] getImageData()
  {
    return this.imageData;
  }
  
  public final int getIndex()
  {
    return this.index;
  }
  
  public final AdWebView getWebView()
  {
    return this.webView;
  }
  
  protected final String getImageUrl()
  {
    return this.imageUrl;
  }
}
