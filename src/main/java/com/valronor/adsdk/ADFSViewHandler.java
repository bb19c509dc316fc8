/*
 * Drives the fullscreen ad's countdown: once a message's what reaches ADCfg.fullscreenduration the
 * view closes, otherwise the label shows the seconds left.
 */
package com.valronor.adsdk;

import android.os.Handler;
import android.os.Message;

final class ADFSViewHandler extends Handler {
    private ADFSView view;
    
    ADFSViewHandler(ADFSView view) {
        super();
        this.view = view;
    }
    /** 定时器用来实现倒计时消失功能 **/ 
    @Override 
    public final void handleMessage(Message msg) {
    	super.handleMessage(msg);
		if(msg.what >= ADCfg.fullscreenduration){
    		this.view.close();
    	}else{
    		if(this.view.textView== null) return;
    		// Seconds left come from ADFSView.tickCount, not msg.what; e.g. duration 5 and
    		// tickCount 2 shows 3.
    		this.view.textView.setText(String.format("广告在  %d 秒后自动关闭", ADCfg.fullscreenduration - ADFSView.tickCount));
    	}	
    } 
}
