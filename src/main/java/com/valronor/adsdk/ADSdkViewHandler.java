/*
 * Runs ad-view events on the handler's thread. Message 1 reports a finished load to whichever
 * listener matches, then launches the fullscreen ad for n_adtype 1 or lays out the view otherwise.
 * Messages 2 and 3 start a transition or lay out again only for n_adtype 0.
 */
package com.valronor.adsdk;

import android.os.Handler;
import android.os.Message;

final class ADSdkViewHandler extends Handler {
	
    private ADSdkView view;
    
    ADSdkViewHandler(ADSdkView view) {
        super();
        this.view = view;
    }
    @Override 
    public final void handleMessage(Message msg) {
    	
        switch (msg.what) {
        case 1:
        	if(ADCfg.httpnet.getHttpLoadFlag()){
        		if(this.view.loadSucceedListener != null){
        			this.view.loadSucceedListener.onAdLoadSucceed(this.view);
        		}
        	}else{
        		if(this.view.loadFailedListener != null){
        			this.view.loadFailedListener.onAdLoadFailed(this.view);
        		}
        	}
        	if(ADCfg.n_adtype == 1){
        		// The fullscreen ad launches only if none has been shown yet and this load
        		// succeeded.
        		if(!ADCfg.flag_fullscreenshowed && ADCfg.httpnet.getHttpLoadFlag())
        		{
        			ADSdkView.launchFullscreen();
        		}
        	}else{
        		this.view.updateLayout();
        	}
        	break;
        case 2:
        	if(ADCfg.n_adtype == 0){
        		this.view.startTransition();
        	}
        	break;
        case 3:
        	if(ADCfg.n_adtype == 0){
        		this.view.updateLayout();
        	}
        	break;
        default:break;
        }
    }
}
