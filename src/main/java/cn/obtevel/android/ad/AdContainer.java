/*
 * Builds a layout that holds one ad's views. create runs buildAd, which walks the ad material's
 * items in order and turns each into a view by its type: a web view taken from the item, a
 * rendered text or icon-with-text bitmap, or a decoded image. Each view is queued with top-left
 * layout params in the ViewAdder play list. Every bitmap drawn along the way is kept in bitmaps,
 * and image views are kept in views, so clearResources can recycle and release them;
 * clearResources also runs whenever building fails.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.obtevel.android.ad.util.ResourceHelper;
import cn.obtevel.android.ad.util.Utils;
import cn.obtevel.android.ad.view.AnimatedImageView;
import cn.obtevel.android.ad.view.BitmapUtil;

import java.util.Iterator;
import java.util.Vector;

public final class AdContainer extends RelativeLayout {
	private Context context = null;
	private AdInfo adInfo = null;

	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Holds only views from IMAGE items, so clearResources can release or detach their images;
	 * web, text and icon-with-text views are not kept here.
	 */
	private Vector views = null;
	/**
	 * Holds every bitmap this container draws or decodes, and clearResources recycles them.
	 * Backgrounds are added before the later drawing steps, so a bitmap left by a step that then
	 * throws is still freed.
	 */
	private Vector bitmaps = null;
	/**
	 * Built only when the material has an item list; it stays null otherwise.
	 */
	private ViewAdder playList = null;
	/**
	 * Set from the last WEBVIEW item built, or null if there is none.
	 */
	private AdWebView  webView = null;


	/**
	 * Static so that other classes in the package can reach the private context of a given
	 * container.
	 */
	protected static Context contextOf(final AdContainer container) {
    	return container.context;
    }

    /**
     * Private, so instances come only from create; the two size fields hold -1 until buildAd fills
     * them.
     */
    private AdContainer(Context context) {
    	super(context);
    	this.screenWidth = -1;
    	this.screenHeight = -1;
    	this.views = new Vector();
    	this.bitmaps = new Vector();
    	this.context = context;
    	setFocusable(false);
    	setClickable(false);
    }

    /**
     * Draws the item's text onto a background bitmap sized from the ad size tier and font size,
     * adds the logo, and wraps the result through ResourceHelper with index 0. Returns null when
     * the text is null or empty, or when any step throws, for example when Color.parseColor
     * rejects a color string.
     */
    private View createTextView(final AdViewItem item) {
    	View view = null;

    	try {
    		if (item.getContent() != null && item.getContent().length() > 0) {
            	final ResourceHelper helper = new ResourceHelper(getContext(), 0);
            	final Bitmap dest = BitmapUtil.createBackground(DeviceInfo.getInstance().getAdSizeTier(this.context), 
        				DeviceInfo.getInstance().getFontSize(this.context), Color.parseColor(item.getBackgroundColor()),
        				item.getTransparency());
            	// Tracked before drawing so that it is recycled even if a later step throws.
            	this.bitmaps.add(dest);
    			final byte[] rawData = item.getImageData();
        		final Bitmap textBitmap = AdClickAction.drawTextAd(dest, item.getContent(), Color.parseColor(item.getForegroundColor()), getContext());
        		AdClickAction.drawLogo(textBitmap, DeviceInfo.getInstance().getAdSizeTier(this.context), 
        				DeviceInfo.getInstance().getFontSize(this.context), this.context);
        		this.bitmaps.add(textBitmap);
        		helper.setScaleType(ImageView.ScaleType.FIT_XY);
    			helper.setImage(textBitmap, rawData);
    			return helper.getView();    			
            }
    		Utils.error(this,"广告文字内容为空！！");
    	} catch (Exception e) {
    		Utils.error(this,"创建TEXTView内容失败!");
    	}
    	return view;
    }
    
    /**
     * Returns null when buildAd fails or construction throws, so callers must check the result; a
     * failed build has already cleared its resources.
     */
    protected static AdContainer create(final Context context, final AdInfo adInfo) {
    	AdContainer container = null;
    	
    	try {
    		container = new AdContainer(context);
            if (!container.buildAd(adInfo)) {
            	container = null;
            }
            
    	} catch (Exception e) {
    		Utils.logException(e);
    	}
    	
    	return container;
    }

    /**
     * Any item whose view cannot be built, including an item of unknown type, throws inside the
     * loop. The catch then clears every view and bitmap made so far and returns false. A null
     * material or null item list is only logged, and the method returns true with playList left
     * null.
     */
    private boolean buildAd(final AdInfo paramAdInfo) {
    	try {
    		this.adInfo = paramAdInfo;
    		// screenWidth takes the ad size tier and screenHeight the font size, the same two
    		// values passed to BitmapUtil.createBackground in the view builders.
    		this.screenWidth = DeviceInfo.getInstance().getAdSizeTier(getContext());
    		this.screenHeight = DeviceInfo.getInstance().getFontSize(getContext());
    		if (this.adInfo.getMaterial() == null) {
    			Log.e("UMOBSDK", "创建广告view失败，缺少必要信信息");
    		}	    
    		else if (this.adInfo.getMaterial().getItems() != null) {
    			// The play list's views list receives one entry per item, in item order.
    			this.playList = new ViewAdder(this, this);
    			final Iterator it = this.adInfo.getMaterial().getItems().iterator();
    			while (it.hasNext()) {
    				final AdViewItem vd = (AdViewItem) it.next();
    				final String viewType = vd.getType();
    				View contentView = null;
    				boolean haveContent = false;
    				switch (AdType.parse(viewType)) {
    				case WEBVIEW:
    					Utils.debug(this, "Build web view.");

						contentView = vd.getWebView();
						// The cast needs the item's view to be an AdWebView; any other type throws
						// ClassCastException and fails the whole build.
						this.webView = (AdWebView)contentView;
						break;
					
    				case TEXT:
    					Utils.debug(this, "Build TEXT view.");
    					contentView = createTextView(vd);
    					break;
					
    				case TEXTICON:
    					Utils.debug(this, "Build TEXTICON view.");
    					contentView = createTextIconView(vd);
    					break;

    				case IMAGE:
    					Utils.debug(this, "Build IMAGE view.");
    					contentView = createImageView(vd);
    					// Added even when null; clearResources skips null entries.
    					this.views.add(contentView);
                        break;
    				default:
    					Utils.error(this, "资源类型错误，资源类型为:"+viewType);
						break;
    				}
    				if (contentView == null) {
    					Utils.error(this, String.format("创建view失败,viewType=%s, tagName=%s", viewType, vd.getLocalPath()));
                        haveContent = false;
                    } 
                    else {
                        // Every view gets the same wrap-content size, pinned to the top-left
                        // corner with no margins.
                        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        params.setMargins(0, 0, 0, 0);
                        final ViewEntry desc = new ViewEntry();
                        desc.view = contentView;
                        desc.params = params;
                        this.playList.views.add(desc);
                        haveContent = true;
                    }

                    // One failed item aborts the whole ad instead of showing the rest.
                    if (haveContent == false) {
                        throw new Exception("创建广告播放列表失败");
                    }
    			}
    		}
    		else {
            	Utils.error(this, "创建广告view失败");
            }
            return true;
    	}
        catch (Exception ex) {
        	Utils.error(AdContainer.class.getSimpleName(), "广告容器实例构建失败,清除已经生成的广告内容");
        	Utils.logException(ex);
        	clearResources();
			return false;
        }
    }    


  
    /**
     * Works like createTextView, but also decodes the item's image bytes as an icon and draws it
     * together with the text. Null or undecodable image data throws inside the try and yields
     * null. The background, the icon and the combined bitmap are all tracked for recycling.
     */
    private View createTextIconView(final AdViewItem item) {
    	View view = null;
    	try {
    		if (item.getContent() != null && item.getContent().length() > 0) {
            	final ResourceHelper helper = new ResourceHelper(getContext(), 0);
            	final Bitmap dest = BitmapUtil.createBackground(DeviceInfo.getInstance().getAdSizeTier(this.context), 
        				DeviceInfo.getInstance().getFontSize(this.context), Color.parseColor(item.getBackgroundColor()),
        				item.getTransparency());
            	this.bitmaps.add(dest);
    			final byte[] rawData = item.getImageData();
    			final Bitmap bitmap = BitmapFactory.decodeByteArray(rawData, 0,	rawData.length);
    			final Bitmap iconTextBitmap = AdClickAction.drawIconWithText(dest, 
    					bitmap, item.getContent(), Color.parseColor(item.getForegroundColor()), getContext());
    			AdClickAction.drawLogo(iconTextBitmap, DeviceInfo.getInstance().getAdSizeTier(this.context),
    					DeviceInfo.getInstance().getFontSize(this.context), this.context);
    			this.bitmaps.add(bitmap);
    			this.bitmaps.add(iconTextBitmap);
    			helper.setScaleType(ImageView.ScaleType.FIT_XY);
    			helper.setImage(iconTextBitmap, rawData);
    			view = helper.getView();
            }
    		else {
            	Utils.error(this, "广告文字内容为空！！");
            }    		
        }
        catch (Exception e) {
        	Utils.error(this, "编码图标图片失败!");
        	Utils.logException(e);
        }
        return view;
    }


    /**
     * Decodes the image bytes, scales them with AdClickAction.scaleToScreen and draws the logo on
     * the result. The item's index (1 for a GIF, as set by AdResourceLoader) is passed to
     * ResourceHelper. Returns null on a null bitmap or any exception.
     */
    private View createImageView(final AdViewItem item) {
    	View result = null;
    	final ResourceHelper helper = new ResourceHelper(getContext(), item.getIndex());
    	try {
    		final byte[] imageData = item.getImageData();
            Bitmap bitmap = AdClickAction.scaleToScreen(BitmapFactory.decodeByteArray(imageData, 0, imageData.length), getContext());
            // A null bitmap leaves result null, which makes buildAd fail for the whole ad.
            if (bitmap == null) {
            	Utils.error(this, "解码图片失败!");
            } 
            else {
            	AdClickAction.drawLogo(bitmap, DeviceInfo.getInstance().getAdSizeTier(this.context),
            			DeviceInfo.getInstance().getFontSize(this.context), this.context);
            	this.bitmaps.add(bitmap);
            	helper.setScaleType(ImageView.ScaleType.FIT_XY);
            	helper.setImage(bitmap, imageData);
            	result = helper.getView();
    		}    		
        }
        catch (Exception ex) {
        	Utils.logException(ex);
        }
        return result;
    }

    protected final AdInfo getAdInfo() {
    	return this.adInfo;
    }

    protected final ViewAdder getPlayList() {
    	return this.playList;
    }

    protected final AdWebView getWebView() {
    	return this.webView;
    }
    
    protected final int getScreenWidth() {
    	return this.screenWidth;
    }

    protected final int getScreenHeight() {
    	return this.screenHeight;
    }

    /**
     * Detaches child views, recycles every tracked bitmap and releases tracked image views: an
     * AnimatedImageView through release, a plain ImageView by clearing its bitmap. Both lists are
     * then set to null, so a second call skips them and the container cannot build views again.
     */
    public final void clearResources() {
    	Utils.debug(this, "clear resources.");
    	removeAllViews();
        // clear bitmap
        if (this.bitmaps != null) {
        	final Iterator it = this.bitmaps.iterator();
        	while (it.hasNext()) {
        		final Bitmap bitmap = (Bitmap) it.next();
        		if (bitmap != null) {
        			bitmap.recycle();
        		}
        	}
            this.bitmaps.clear();
            this.bitmaps = null;
        }
        // clear views
        if (this.views != null) {
        	final Iterator it = this.views.iterator();
        	while (it.hasNext()) {
        		final View view = (View) it.next();
        		if (view != null) {
        			if (view instanceof AnimatedImageView) {
        				((AnimatedImageView) view).release();
        			}
        			else if (view instanceof ImageView) {
        				((ImageView)view).setImageBitmap(null);
        			}
        		}
        	}
            this.views.clear();
            this.views = null;
        }
    }

    @Override
    protected final void onDraw(final Canvas canvas) {
    	// While the container is pressed or focused, a 3-pixel border is left undrawn on every
    	// side; the constructor makes it neither focusable nor clickable.
    	if (isPressed() || isFocused()) {
        	canvas.clipRect(3, 3, getWidth() - 3, getHeight() - 3);
        }
        super.onDraw(canvas);        
    }
}
