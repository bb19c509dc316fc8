/*
 * Shows the end of a successful bind: onCreate stores the number from the intent as the user's
 * phone in UserService as soon as the screen opens, then shows it in the success text through the
 * {phone} placeholder. Both buttons only close the screen.
 */
package com.allavel.user.sms;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.StringUtil;
import com.allavel.user.UserService;

public class BindSmsSuccess extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindsmssuccess);

		final String phone=getIntent().getStringExtra("phone");
		
		UserService userService = UserService.getInstance(); 
		// Stored before any view is set up, so the number is recorded even if the user leaves at
		// once.
		userService.setUserphone(phone);
		
		Button logout_back_button=(Button)BindSmsSuccess.this.findViewById(R.id.logout_back_button);
    	if(logout_back_button!=null){
    		logout_back_button.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View arg0) {
    				BindSmsSuccess.this.finish();
    			}
    		});
    	}
    	
    	TextView textView = (TextView)BindSmsSuccess.this.findViewById(R.id.txtsuccess);
    	if(textView!=null){
    		// The text view is disabled and only shows the message.
    		textView.setEnabled(false);
    		String phoneStr = StringUtil.replace(getString(R.string.sms_bind_success), "{phone}", phone);
    		textView.setText(phoneStr);
    	}
    	
    	Button btnSucess=(Button)BindSmsSuccess.this.findViewById(R.id.btnSuccess);
    	if(btnSucess!=null){
    		btnSucess.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				BindSmsSuccess.this.finish();
    			}
    		});
    	}
	}
}
