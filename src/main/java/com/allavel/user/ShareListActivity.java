/*
 * Lists all share targets held by UserService and shares the user's current share content to the
 * tapped one. Type 0 hands the text to the SMS/MMS app; for other types a bound account is used
 * straight away in a background Asynchronous task, while an unbound type opens a username/password
 * dialog keyed by the share type. That dialog logs in, through ShareSinaOauth2Service when the app
 * name contains a fixed substring and otherwise through the plain service, then calls update with
 * the content and, on success, registers the account on a separate thread. Results are reported by
 * toasts, and the bound-account path then calls UserService.back.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.ArrayList;
import java.util.Map;

import weibo4j.WeiboOauth2;

public class ShareListActivity extends ListActivity {
	private static String TAG = "ShareListActivity";
	/**
	 * Kept so listeners and task handlers can reach the activity itself as their context.
	 */
	private Activity context = this;
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharelist);
		
		UserService us = UserService.getInstance();
		// shareListAll is read directly and its size is logged, so it must not be null here.
		ArrayList<ShareObject> list = us.shareListAll;
		Log.v(TAG, "ShareListActivity="+list.size());
		// The adapter shows every share type in the list, bound or not.
		ShareAdapter shareAdapter = new ShareAdapter(this,R.layout.sharerow, list);
		setListAdapter(shareAdapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ShareAdapter ca = (ShareAdapter)getListAdapter();
		final ShareObject so = ca.getItem(position);

		final UserService userService = UserService.getInstance();
		// Type 0 uploads nothing: it opens the messaging app with the share content as "sms_body"
		// under the SMS/MMS content type.
		if(so.getSharetype()==0){
			Intent it = new Intent(Intent.ACTION_VIEW);   
            it.putExtra("sms_body",userService.getShareContent());
            it.setType("vnd.android-dir/mms-sms");   
            startActivity(it);
		}else{
			// Whether the type is bound decides between posting at once and opening the
			// credentials dialog, which is shown with the share type as its dialog id.
			boolean ishasthisshare = userService.isHasThisShare(so.getSharetype());
			if(ishasthisshare){
				Asynchronous asynchronous = new Asynchronous(context);
				asynchronous.setLoadingMsg("分享提交中,请稍等...");
				// Only the type of the tapped item is used; process looks up the stored
				// ShareObject for that type so the saved username and password are what get sent.
				asynchronous.setInputParameter("shareObject", so);
				asynchronous.asyncProcess(new AsyncProcess(){

					@Override
					public int process(Context context,
							Map<String, Object> inputparameter)
							throws Exception {
						ShareObject shareObject = (ShareObject)inputparameter.get("shareObject");
						UserService userService = UserService.getInstance();
						ShareObject myso = userService.getShareObject(shareObject.getSharetype());
						ShareFactory sf = ShareFactory.getInstance();
						ShareService ss = sf.getShareService(myso);
						// appName is overwritten on every post here, whereas ShareFactory only
						// sets it when it is null.
						ShareService.appName = context.getPackageName();
						Map reMap = ss.update(myso.getShareusername(), myso.getSharepassword(), new ShareContent(userService.getShareContent()));
						String res = null;
						// res stays null unless the map has a "result" other than "failed", and a
						// null res makes the callback toast failure.
						if(reMap!=null&&reMap.containsKey("result")&&!"failed".equals(reMap.get("result"))){
							res = reMap.get("result").toString();
						}
						setCallbackParameter("res", res);
						return 0;
					}
					
				});
				
				asynchronous.asyncCallback(new AsyncCallback(){

					@Override
					public void callback(Context context,
							Map<String, Object> outputparameter, Message m) {
						String res = (String)outputparameter.get("res");
						if(res!=null){
							Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
						}
						UserService userService = UserService.getInstance();
						// Success and failure both leave through UserService.back, as does the
						// exception handler.
						userService.back(context);
					}
					
				});
				
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

					@Override
					public void handle(Context context, Exception e, Message m) {
						Toast.makeText(context, "网络问题,分享失败", Toast.LENGTH_SHORT).show();
						UserService userService = UserService.getInstance();
						userService.back(context);
					}
					
				});
				asynchronous.start();			
			}else{
				//show reg dialog
				showDialog(so.getSharetype());
			}
		}
	}
	
	/**
	 * Each row shows the share name looked up from the item's type, reusing convertView when one
	 * is passed in.
	 */
	private class ShareAdapter extends ArrayAdapter<ShareObject> {
    	public ShareAdapter(Context context, int textViewResourceId, ArrayList<ShareObject> items) {
    		super(context, textViewResourceId, items);
    	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		if (v == null) {
    			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			v = vi.inflate(R.layout.sharerow, null);
    		}
    		ShareObject so = getItem(position);
    		if (so != null) {
    			TextView tt = (TextView) v.findViewById(R.id.sharename);
    			if(tt!=null){
    				tt.setText(UserService.getInstance().getShareName(so.getSharetype()));
    			}
    		}
    		return v;
    	}
    	
    }
	
	/**
	 * The dialog id is the share type passed to showDialog; Android caches the created dialog per
	 * id, so one dialog per type is built and reused.
	 */
	@Override
    protected Dialog onCreateDialog(final int sharetype) {
		LayoutInflater factory = LayoutInflater.from(this);
        final View textEntryView = factory.inflate(R.layout.sharedialog, null);
       
        return new AlertDialog.Builder(this).setTitle(getString(R.string.str_please_input)).setView(textEntryView).setPositiveButton(
                R.string.str_share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                       
                    	final EditText un = (EditText)textEntryView.findViewById(R.id.username_edit);
    					final EditText pw = (EditText)textEntryView.findViewById(R.id.password_edit);
    						
    					final String username = un.getText().toString();
    					final String password = pw.getText().toString();
    					// A blank username or password shows a toast and returns before any
    					// background work starts.
    					if(username==null||username.trim().length()==0||password==null||password.trim().length()==0){
    						Toast.makeText(context, getString(R.string.str_reg_alert), Toast.LENGTH_SHORT).show();
    	                    return; 
    					}
                    	
                    	final UserService userService = UserService.getInstance();
                    	
                    	Asynchronous asynchronous = new Asynchronous(context);
        				asynchronous.setLoadingMsg("分享提交中,请稍等...");
        				asynchronous.asyncProcess(new AsyncProcess(){

        					@Override
        					public int process(Context c,
        							Map<String, Object> inputparameter)
        							throws Exception {
        						String res = null;
        						ShareFactory sf = ShareFactory.getInstance();
        						ShareService ss = sf.getShareService(sharetype);
        						if(ShareService.appName==null) {
        							ShareService.appName = context.getApplication().getPackageName();
        						}
        						// When appName contains the fixed substring, login goes through
        						// the OAuth2 service for this type, seeded with the stored access
        						// token when the user is logged in; otherwise the plain service's
        						// login is used.
        						if(ShareService.appName.trim().contains("weibo.shortgaoxiao")){
            						ShareSinaOauth2Factory sinaOauth2Factory = ShareSinaOauth2Factory.getInstance();
            						ShareSinaOauth2Service ss2 = sinaOauth2Factory.getShareSinaOauth2Service(sharetype);
            						String token = "";
            						if(userService.islogin(context)){
            							String userCode = userService.getUsername();
            							token = userService.getShareInfo(userCode, context, "sina_access_token");
            						}
            						
            						// Only a null token leaves WeiboOauth2.token unchanged.
            						if(token != null)
            							WeiboOauth2.token = token;
            						
            						res = ss2.login(username, password);	
                				}else{
                					res = ss.login(username, password);
                				}	
        						// A login only counts once the following update also returns a
        						// "result" other than "failed"; otherwise res goes back to null.
        						if(res!=null){
    								// appName is reset to this package before update, whatever
    								// value the check above saw.
    								ShareService.appName = context.getPackageName();
    								Map reMap = ss.update(username, password, new ShareContent(userService.getShareContent()));
    	    						
    								if(reMap!=null&&reMap.containsKey("result")&&!"failed".equals(reMap.get("result"))){
    									res = reMap.get("result").toString();
    								}else{
    									res = null;
    								}
    	    						if(res!=null){
    	    							// register the account in the background after a successful share
    	    							Thread t = new Thread(){
    	    								public void run(){
    	        								try {
    	        									Log.v("UserService", "begin auto login");
    	        									UserService userService = UserService.getInstance();
    	        									userService.register(username, password, sharetype, context,null,null);
    	        								}catch(Exception e){
    	        									Log.v("UserService", e.getMessage());
    	        								}
    	    								}
    	    							};
    	    							t.start();
    	    							
    	    						}
    							}
        						// res is null when login fails or the following update fails, and
        						// the callback then toasts failure.
        						setCallbackParameter("res",res);
        						return 0;
        					}
        					
        				});
        				
        				asynchronous.asyncCallback(new AsyncCallback(){

        					@Override
        					public void callback(Context c,
        							Map<String, Object> outputparameter, Message m) {
        						String res = (String)outputparameter.get("res");
        						if(res!=null){
        							Toast.makeText(c, "分享成功", Toast.LENGTH_SHORT).show();
        						}else{
        							Toast.makeText(c, "分享失败", Toast.LENGTH_SHORT).show();
        						}
        					}
        					
        				});
        				
        				// Unlike the bound-account path, neither the callback nor this handler
        				// calls UserService.back, so the list stays open after the toast.
        				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

        					@Override
        					public void handle(Context c, Exception e, Message m) {
        					    Toast.makeText(c, "网络问题,分享失败", Toast.LENGTH_SHORT).show();
        					}
        					
        				});
        				asynchronous.start();
                    	
                    	
                    }
                }).setNegativeButton(
                R.string.str_cancel, new DialogInterface.OnClickListener() {
                    // Cancel also calls UserService.back, leaving the list instead of only closing
                    // the dialog.
                    public void onClick(DialogInterface dialog, int whichButton) {
    					UserService userService = UserService.getInstance();
    					userService.back(context);

                    }
                }).create();
	}
}
