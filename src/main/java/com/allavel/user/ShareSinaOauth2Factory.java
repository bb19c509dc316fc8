/*
 * Routes share requests to a posting backend and drives the user-facing sharing flow. sync reads
 * the user's bound accounts from UserService, runs send for each one inside an Asynchronous job,
 * and reports which accounts succeeded. send looks up the stored access token, sets it on
 * WeiboOauth2, and calls update on the service chosen by share type. videoSyncWeibo first checks
 * login and bindings, then collects edited text in a dialog before calling the three-argument
 * sync. The class is a single eagerly created instance with no per-instance state.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.Log;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.share.QQWeiboService;
import com.allavel.user.share.SinaWeiboOauth2Service;

import java.util.ArrayList;
import java.util.Map;

import weibo4j.WeiboOauth2;

public class ShareSinaOauth2Factory {

	
	private static String TAG = "ShareSinaOauth2Factory";
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to obtain it.
	 */
	private static ShareSinaOauth2Factory ourInstance = new ShareSinaOauth2Factory();

	public static ShareSinaOauth2Factory getInstance() {
		return ourInstance;
	}

	private ShareSinaOauth2Factory() {
	}
	
	/**
	 * Same mapping as the int overload, reading the type from so, which must be non-null.
	 */
	public ShareSinaOauth2Service getShareSinaOauth2Service(ShareObject so){
		ShareSinaOauth2Service service = null;
		if(so.getSharetype() == 0){
		}else if(so.getSharetype() == 1){
			service = SinaWeiboOauth2Service.getInstance();
		}
		
		return service;
	}
	
	/**
	 * Only type 1 yields a service (the SinaWeiboOauth2Service singleton); 0 and every other value
	 * return null.
	 */
	public ShareSinaOauth2Service getShareSinaOauth2Service(int sharetype){
		ShareSinaOauth2Service service = null;
		if(sharetype == 0){
		}else if(sharetype == 1){
			service = SinaWeiboOauth2Service.getInstance();
		}
		
		return service;
	}
	
	/**
	 * Returns at once when the user's sync settings are blank. Otherwise it configures
	 * QQWeiboService with a key pair chosen by package name, checks that syncaction is enabled,
	 * and only then starts the background share.
	 */
	public void sync(final String content,final int syncaction ,final Activity activity,final String imageUrl){
		Log.v(TAG,"imageUrl:"+imageUrl);
		
		final UserService us = UserService.getInstance();
		if(us != null) {
			String sa = us.getSyncaction();
			if(sa == null || sa.trim().length() == 0){
				return;
			}else{
				QQWeiboService qQWeiboService = (QQWeiboService)QQWeiboService.getInstance();
				// Any package name containing this substring gets the first credential pair; every
				// other package gets the default pair.
				if(activity.getApplication().getPackageName().toLowerCase().contains("weibo.shortgaoxiao")){
					qQWeiboService.init(BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMKEY,BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMSECRECT);
				}else{
					qQWeiboService.init(BaseInterfaceConstants.QQCUSTOMKEY,BaseInterfaceConstants.QQCUSTOMSECRECT);
				}
				
				// only sync when this action is enabled in the user's sync settings
				if(sa.indexOf(String.valueOf(syncaction)) <= -1){
					// Reached when indexOf finds no match. The test is by substring, so with sa
					// "13", syncaction 3 is found at index 1 and proceeds, while 2 gives -1 and
					// returns here.
					Log.v(TAG,"Syncaction is "+syncaction+" sa="+sa);
					return;
				}
				
				Asynchronous asynchronous = new Asynchronous(activity);
				// The work step handed to Asynchronous. It tries each bound account in list order
				// and keeps those whose send returned a map containing a "result" key.
				asynchronous.asyncProcess(new AsyncProcess(){

					@Override
					public int process(Context c,
							Map<String, Object> inputparameter)
							throws Exception {
						UserService us = UserService.getInstance();
						ArrayList<ShareObject> result = new ArrayList<ShareObject>();
						ArrayList<ShareObject> list = us.getShareList();
						
						ShareContent sc = new ShareContent(content,imageUrl);
						// A user with no bound accounts has no share list.
						Log.v(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@ list.size():"+(list == null ? 0 : list.size()));
						
						if(list != null && list.size() > 0){
							for(ShareObject so:list){
								Log.v(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@ send Sharename"+so.getSharename()+" Sharetype="+so.getSharetype());
								
								
								// Filled once, before the first send, and only if it is still
								// null.
								if(null == ShareService.appName){
									ShareService.appName = activity.getPackageName();
								}
								
								
								
								Map res = send(activity,sc,so);
								if(res!= null && res.containsKey("result")){
									Log.v(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@ res"+res.get("result"));
									result.add(so);
								}
							}
						}
						// The callback below reads this list back from the same "result" key; the
						// list is empty rather than null when nothing succeeded.
						setCallbackParameter("result", result);
						return 0;
					}
		        	
				});
				asynchronous.asyncCallback(new AsyncCallback(){

					@SuppressWarnings("unchecked")
					@Override
					public void callback(Context c,
							Map<String, Object> outputparameter, Message m) {
						// When nothing succeeded, no toast is shown. Otherwise the share names are
						// joined with commas; for example, successes named A and B give
						// "成功同步到A,B".
						ArrayList<ShareObject> result = (ArrayList<ShareObject>) outputparameter.get("result");
						if(null == result || result.size() == 0 ){
							return;
						}
						UserService us = UserService.getInstance();
						String msg = "成功同步到";
						for(int i = 0; i < result.size(); i ++){
							 ShareObject so = result.get(i);
							 if(i == 0){
								 msg = msg+us.getShareName(so.getSharetype());
							 }else{
								 msg = msg+","+us.getShareName(so.getSharetype());
							 }
						}
						Toast.makeText(activity, msg,Toast.LENGTH_SHORT).show();
					}
			    	
			    });
				
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

					@Override
					public void handle(Context c, Exception e, Message m) {
					}
					
				});
				
				asynchronous.start();
				
			 
			}
		}
	}
	
	
	/**
	 * Posts one piece of content through one bound account and returns the backend's result map.
	 * It returns null when the user is not logged in, when no token is stored, or when any step
	 * throws.
	 */
	public Map<String,Object> send(Context context ,ShareContent content,ShareObject so){
		String token = "";
		Map<String,Object> map = null;
		try{
			UserService userService = UserService.getInstance();
			// If the user is not logged in, token stays "" and nothing is sent.
			if(userService.islogin(context)){
				String userCode = userService.getUsername();
				// The same stored access token is used for every ShareObject, whatever its share
				// type.
				token = userService.getShareInfo(userCode, context, "sina_access_token");
			}
			
			if(token!=null && token.length() > 0){
				// Held in a static weibo4j field, so the token is process-wide state that the next
				// send overwrites.
				WeiboOauth2.token = token;
				
				ShareSinaOauth2Service ss = getShareSinaOauth2Service(so.getSharetype());
				
				Log.v(TAG,"@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ShareService "+ss);
				// The account's stored username and password fill update's token and secret
				// parameters. For a share type other than 1, ss is null; the exception that
				// follows is caught below, and map stays null.
				map = ss.update(so.getShareusername(),so.getSharepassword(),content);
			}else{
				Log.v(TAG,"######################## send fail token is null ....");
			}
			
		 
		}catch(Exception e){
			e.printStackTrace();
		}
		return map;
	}
	
	
	/**
	 * Three gates in order. With no username, the user is offered the login screen, and callBack
	 * is passed on as the callBackActivity extra. With no bound account, the user is offered the
	 * binding screen. Otherwise an editable dialog prefilled with content asks the user to
	 * confirm.
	 */
	public void videoSyncWeibo(final String content,final Activity activity,final String callBack){
			UserService us = UserService.getInstance();
			 
			if(us.getUsername() == null || us.getUsername().trim().length() == 0){
				 
				alert("您还没有登录 前往登录吗?",activity,new DoAfterAlert(){

					@Override
					public void doit() {
						Intent intent = new Intent();
						intent.setClass(activity, UserLoginActivity.class);
						intent.putExtra("callBackActivity", callBack);
						activity.startActivity(intent);
					}
					
				});
				
				
				
				return ;
			}
			ArrayList<ShareObject> list = us.getShareList();
			if(list == null || list.size() == 0){
				 
				alert("您还没绑定微博 前往绑定吗?",activity,new DoAfterAlert(){

					@Override
					public void doit() {
						Intent intent = new Intent();
						intent.setClass(activity, UserForVideoActivity.class);
						activity.startActivity(intent);
					}
					
				});
				return;
			}
			LayoutInflater factory = LayoutInflater.from(activity);
			final View textEntryView = factory.inflate(R.layout.videosharecontentedit,null);
			EditText share_content_edit =  (EditText)textEntryView.findViewById(R.id.share_content_edit);
			share_content_edit.requestFocus();
			share_content_edit.setText(content);
			
			
			Dialog dialog = new AlertDialog.Builder(activity).setTitle("分享内容")
					.setView(textEntryView)
					.setPositiveButton(R.string.str_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											// Looked up again from textEntryView at click time, so
											// the text read is what the user typed, not the
											// initial content.
											EditText share_content_edit =  (EditText)textEntryView.findViewById(R.id.share_content_edit);
											String edit_content = share_content_edit.getText().toString();
											// Blank or whitespace-only text shows a toast and
											// shares nothing. Otherwise the three-argument sync
											// runs with a null image URL.
											if(edit_content == null || edit_content.trim().length() == 0){
												Toast.makeText(activity,activity.getString(R.string.str_login_failed_msg),Toast.LENGTH_SHORT).show();
											}else{
												sync(edit_content,activity,null);
											}
										}
									})
					.setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			dialog.show();
	}
	
	private interface DoAfterAlert{
		public void doit() ;
	}
	
	/**
	 * Shows msg as the dialog title with OK and Cancel buttons. OK runs daa when one is given, so
	 * with a null daa both buttons only dismiss the dialog.
	 */
	private void alert(String msg,Activity activity,final DoAfterAlert daa){
		Dialog dialog = new AlertDialog.Builder(activity).setTitle(msg)
				.setPositiveButton(R.string.str_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										if(daa != null){
											daa.doit();
										}
									}
								})
				.setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
							}
						}).create();
		dialog.show();
	}
	
	/**
	 * Unlike the four-argument sync, this one skips the sync-settings check and reports the
	 * outcome in a dialog. When no account succeeded, that dialog reads "分享失败".
	 */
	public void sync(final String content,final Activity activity,final String imageUrl){
		Log.v(TAG,"imageUrl:"+imageUrl);
		final UserService us = UserService.getInstance();
		if(us != null) {
				QQWeiboService qQWeiboService = (QQWeiboService)QQWeiboService.getInstance();
				
				if(activity.getApplication().getPackageName().toLowerCase().contains("weibo.shortgaoxiao")){
					qQWeiboService.init(BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMKEY,BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMSECRECT);
				}else{
					qQWeiboService.init(BaseInterfaceConstants.QQCUSTOMKEY,BaseInterfaceConstants.QQCUSTOMSECRECT);
				}
				
				
				Asynchronous asynchronous = new Asynchronous(activity);
				asynchronous.asyncProcess(new AsyncProcess(){

					@Override
					public int process(Context c,
							Map<String, Object> inputparameter)
							throws Exception {
						UserService us = UserService.getInstance();
						ArrayList<ShareObject> result = new ArrayList<ShareObject>();
						ArrayList<ShareObject> list = us.getShareList();
						
						ShareContent sc = new ShareContent(content,imageUrl);
						// A null or empty share list still reaches the callback, with an empty
						// result, which then shows the failure dialog.
						if(list != null && list.size() > 0){
							for(ShareObject so:list){
								if(null == ShareService.appName){
									ShareService.appName = activity.getPackageName();
								}
								Map<String,Object> res = send(activity,sc,so);
								if(res!= null && res.containsKey("result")){
									result.add(so);
								}
							}
						}
						setCallbackParameter("result", result);
						return 0;
					}
		        	
				});
				asynchronous.asyncCallback(new AsyncCallback(){

					@Override
					public void callback(Context c,
							Map<String, Object> outputparameter, Message m) {
						ArrayList<ShareObject> result = (ArrayList<ShareObject>) outputparameter.get("result");
						if(null == result || result.size() == 0 ){
							alert("分享失败",activity,null);
							return;
						}
						UserService us = UserService.getInstance();
						String msg = "成功同步到";
						for(int i = 0; i < result.size(); i ++){
							 ShareObject so = result.get(i);
							 if(i == 0){
								 msg = msg+us.getShareName(so.getSharetype());
							 }else{
								 msg = msg+","+us.getShareName(so.getSharetype());
							 }
						}
						alert(msg,activity,null);
					}
			    	
			    });
				
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
					@Override
					public void handle(Context c, Exception e, Message m) {
					}
					
				});
				
				asynchronous.start();
			 
		}
		
	}
	
}
