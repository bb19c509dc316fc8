/*
 * Shows a full-screen, portrait-locked ad built in code from the values held by ADCfg.httpnet. The
 * show type picks both the body and the tap action: types 2 and 4 fill the screen with an image, 1
 * and 3 center a text, while a tap on type 1 or 2 opens the link and on 3 or 4 offers a call
 * dialog. A close image in the top-right corner finishes the activity. A Timer posts a rising tick
 * count to the handler each second from creation until close or destruction.
 */
package com.valronor.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class ADFSView extends Activity {
    private RelativeLayout rootLayout;
    private ImageView closeImage;
    private ImageView contentImage;
    private TextView contentText;
    
    private Timer timer;
    private Handler handler;
    TextView textView;
    
    private TextView logText = null;
    
    /**
     * Static, so the count carries on from one instance of the activity to the next.
     */
    static int tickCount = 0;
    
    public ADFSView() {
    	super();
    	logText = null;
    	
        // Created here, not in onCreate, so the timer and handler exist before onCreate schedules
        // the countdown.
        timer = new Timer();
        handler = new ADFSViewHandler(this);    
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView, or it does not apply
		// to the window.
		setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		
		rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// An unlisted show type does nothing on tap. For type 3 the body is text and a tap
				// opens the call dialog, but only when a phone number is set.
				switch (ADCfg.httpnet.getShowType()) {
					default:
						break;
					case 1:
						if (ADCfg.httpnet.getHref() != null) {
							Uri href = Uri.parse(ADCfg.httpnet.getHref());
							if (href.isAbsolute() && href.isHierarchical()) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, href);                
				                    startActivity(intent);
								} catch (Exception e) {
								}
							}
						}
						break;
					case 2:
						if (ADCfg.httpnet.getHref() != null) {
							Uri href = Uri.parse(ADCfg.httpnet.getHref());
							if (href.isAbsolute() && href.isHierarchical()) {
								try {
									Intent intent = new Intent(Intent.ACTION_VIEW, href);                
				                    startActivity(intent);
								} catch (Exception e) {
								}
							}
						}
						break;
					case 3:
						if (ADCfg.httpnet.getPhoneNum() != null)
							onCreateDialog().show();
						break;
					case 4:
						if (ADCfg.httpnet.getPhoneNum() != null)
							onCreateDialog().show();
						break;
				}
			}
		});
		
		closeImage = new ImageView(this);
		closeImage.setImageBitmap(ADCfg.img_fsclose);
        LayoutParams closeImageLP = new RelativeLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeImageLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeImageLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeImage.setLayoutParams(closeImageLP);
        closeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				close();
			}
		});
        
        textView = new TextView(this);
        textView.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Types 2 and 4 get a full-screen image, and types 1 and 3 get centered text, so the two
        // blocks never both run for one type.
        if (ADCfg.httpnet.getShowType() ==2 || ADCfg.httpnet.getShowType() == 4) {
        	contentImage = new ImageView(this);
        	contentImage.setImageBitmap(ADCfg.httpnet.getHttpImage());
        	contentImage.setLayoutParams(new ViewGroup.LayoutParams(
            		ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        	rootLayout.addView(contentImage);
        }
        
        if (ADCfg.httpnet.getShowType() ==1 || ADCfg.httpnet.getShowType() == 3) {
            LayoutParams contentTextLP = new RelativeLayout.LayoutParams(
            		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            contentTextLP.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentText = new TextView(this);
            contentText.setGravity(Gravity.CENTER);
            contentText.setTextSize(30);
            contentText.setTextColor(ADCfg.textColor);
            contentText.setText(ADCfg.httpnet.getContent());
            contentText.setLayoutParams(contentTextLP);
            rootLayout.addView(contentText);
        }
        
        // Views are drawn in the order they are added, so the close image, added last, sits above
        // the body and receives its own taps before the root listener.
        rootLayout.addView(textView);
        rootLayout.addView(closeImage);
        
        // With logging on, a 75-pixel-high label is pinned to the bottom-right corner, 2 pixels
        // from the edge.
        if (ADCfg.flag_showlog == true) {
            LayoutParams rtLP = new RelativeLayout.LayoutParams(
            		LayoutParams.WRAP_CONTENT, 75);
            rtLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rtLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rtLP.rightMargin = 2;
            logText = new TextView(this);
            logText.setText("ads by ExampleAds");
            logText.setTextSize(12);
            logText.setLayoutParams(rtLP);
            rootLayout.addView(logText);
        }
            
        
        // A delay of 0 runs the first tick at once, and later ticks follow every 1000 ms on the
        // timer's own thread.
        timer.schedule(new CountdownTask(),0, 1000);
        
        setContentView(rootLayout);
	}
	
	final void close() {
		// A cancelled Timer cannot be scheduled again, so a new instance of the activity gets its
		// own timer from the constructor.
		timer.cancel();
		
		finish();
	}

	// Leaving with the back key finishes without close(): the countdown stops here as well.
	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	
	protected Dialog onCreateDialog() {
		final Activity activity = this;
        // Tapping the positive button starts an ACTION_CALL intent for the number. If the call
        // cannot be started, the exception is caught and nothing happens. The negative button only
        // dismisses the dialog.
        return new AlertDialog.Builder(this)
            .setTitle("电话拨号:" + ADCfg.httpnet.getPhoneNum())
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int i) {
            		try {
            			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ADCfg.httpnet.getPhoneNum()));                
	                    activity.startActivity(intent);
            		} catch (Exception e) {
            		}
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int i) {
                }
            })
            .create();
    }	
	
	
	// Sends an increasing tick count to the handler once per second
	final class CountdownTask extends TimerTask {   
	    private ADFSView activity; 
	    
	    CountdownTask() {
	    	super();
	    	activity = ADFSView.this;
	    }
	    @Override
	    public final void run() {   
	    	// run executes on the Timer thread, so the tick reaches the activity only as a message
	    	// whose what field carries the count, e.g. 1, then 2 a second later.
	    	Message ms = new Message();  
	    	tickCount++;
	    	ms.what = tickCount;  
	    	activity.handler.sendMessage(ms);   
	    }    
	}   
}
