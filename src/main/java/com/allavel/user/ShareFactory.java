/*
 * Maps share types to ShareService singletons and sends text, with an optional image URL, to each
 * entry of UserService's share list in the background. getShareService picks the service for a
 * type (1, 2 or 3; 0 and any other value give null), send calls update on that service and turns
 * any exception into a null result, and both sync overloads loop send over the share list inside
 * an Asynchronous task, then toast the names of the accounts that succeeded. The sync overload
 * taking a syncaction runs only when that action appears in the user's sync-action string.
 * videoSyncWeibo checks login and bound accounts first, then shows an editable dialog whose OK
 * button calls the three-argument sync.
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
import com.allavel.user.share.KaiXinService;
import com.allavel.user.share.QQWeiboService;
import com.allavel.user.share.SinaWeiboBasicService;

import java.util.ArrayList;
import java.util.Map;

public class ShareFactory{
	private static String TAG="ShareFactory";
	/**
	 * Created eagerly; with the constructor private, getInstance is the only way to obtain it.
	 */
	private static ShareFactory ourInstance = new ShareFactory();

    public static ShareFactory getInstance() {
        return ourInstance;
    }

    private ShareFactory() {
    }
    
    /**
     * Same mapping as the int overload, read from the object's share type; so must not be null,
     * and type 0 or any value outside 1 to 3 returns null.
     */
    public ShareService getShareService(ShareObject so){
    	ShareService ss = null;
    	if(so.getSharetype()==0){
    		//type 0 (SMS/MMS) has no share service
    	}else if(so.getSharetype()==1){
    		ss = SinaWeiboBasicService.getInstance();
    	}else if(so.getSharetype()==2){
    		ss = QQWeiboService.getInstance();
    	}else if(so.getSharetype()==3){
    		ss = KaiXinService.getInstance();
    	}
    	return ss;
    }
    
    /**
     * Callers such as send call straight into the returned service, so the null returned for type
     * 0 or an unknown type shows up there as an exception.
     */
    public ShareService getShareService(int sharetype){
    	ShareService ss = null;
    	if(sharetype==0){
    		//type 0 (SMS/MMS) has no share service
    	}else if(sharetype==1){
    		ss = SinaWeiboBasicService.getInstance();
    	}else if(sharetype==2){
    		ss = QQWeiboService.getInstance();
    	}else if(sharetype==3){
    		ss = KaiXinService.getInstance();
    	}
    	return ss;
    }
    
    /**
     * The upload starts only when the user's sync-action string contains the decimal text of
     * syncaction; for example sa "1,3" with syncaction 3 starts it, with 2 it only logs. The test
     * is a plain substring search, so syncaction 1 also matches inside "12".
     */
    public void sync(String content,final int syncaction,final Activity activity,final String imageUrl){
    	Log.v(TAG, "imageUrl:"+imageUrl);
		//check user status
		UserService us = UserService.getInstance();
		if(us!=null){
			
			String sa = us.getSyncaction();
			// A null or blank sync-action string means nothing is set to sync, so the method
			// returns without doing anything.
			if(sa==null||sa.trim().length()==0){
			}else{
				//init qq key
				QQWeiboService qQWeiboService = (QQWeiboService)QQWeiboService.getInstance();
		    	// The QQ service keys are set before any send; which key pair is used depends on
		    	// whether the application's package name, lowercased, contains the fixed
		    	// substring.
		    	if(activity.getApplication().getPackageName().toLowerCase().contains("weibo.shortgaoxiao")){
		    		qQWeiboService.init(BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMKEY,BaseInterfaceConstants.WEIBOSHORTGAOXIAO_QQCUSTOMSECRECT);
		    	}else{
		    		qQWeiboService.init(BaseInterfaceConstants.QQCUSTOMKEY,BaseInterfaceConstants.QQCUSTOMSECRECT);
		    	}
		    	
				if(sa.indexOf(String.valueOf(syncaction))>-1){
					// process collects the accounts whose send succeeded and hands them to
					// callback under the "result" parameter; all three handlers are registered
					// before start() is called.
					Asynchronous asynchronous = new Asynchronous(activity);
					asynchronous.asyncProcess(new AsyncProcess(){

						@Override
						public int process(Context c,
								Map<String, Object> inputparameter)
								throws Exception {
							UserService us = UserService.getInstance();
							ArrayList<ShareObject> result = new ArrayList<ShareObject>();
							ArrayList<ShareObject> list =  us.getShareList();
							ShareContent sc = new ShareContent(content,imageUrl);
							Log.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ list.size():"+(list==null?0:list.size()));
							if(list!=null&&list.size()>0){
								for(ShareObject so : list){
									Log.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ send Sharename"+so.getSharename()+" Sharetype="+so.getSharetype());
									// appName is a static shared by the share services; it is
									// filled from the activity's package name only if nothing has
									// set it yet.
									if(ShareService.appName==null) {
										ShareService.appName = activity.getPackageName();
									}
									Map resultMap = send(sc,so);
									// Only a map whose "result" is not "failed" counts as success; a
									// null map, from an exception or a null service, counts as
									// failure.
									if(resultMap!=null&&resultMap.containsKey("result")&&!"failed".equals(resultMap.get("result"))){
										Log.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ res"+resultMap.get("result"));
										result.add(so);
									}
								}
							}
							setCallbackParameter("result",result);
							return 0;
						}
						
					});
					
					asynchronous.asyncCallback(new AsyncCallback(){

						@Override
						public void callback(Context c,
								Map<String, Object> outputparameter, Message m) {
							// result holds only the accounts whose send succeeded; when it is null
							// or empty this overload shows nothing at all.
							ArrayList<ShareObject> result = (ArrayList<ShareObject>)outputparameter.get("result");
							if(result==null||result.size()==0){
								
							}else{
								UserService us = UserService.getInstance(); 
								// The message is the fixed prefix followed by comma-separated
								// share names; for example successes for types 1 and 3 give prefix
								// + name(1) + "," + name(3).
								String msg = "成功同步到";
								for(int i=0;i<result.size();i++){
									ShareObject so = result.get(i);
									if(i==0){
										msg+=us.getShareName(so.getSharetype());
									}else{
										msg+=","+us.getShareName(so.getSharetype());
									}
								}
								Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
							}		
						}
						
					});
					
					// Exceptions from the background step are dropped without any message to the
					// user.
					asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

						@Override
						public void handle(Context c, Exception e, Message m) {
						}
						
					});
					asynchronous.start();
					
				}else{
					Log.v(TAG, "Syncaction is "+syncaction+" sa="+sa);
				}
			}
			
			
		}
    	
    }
    
    /**
     * Returns the map from the service's update, or null when anything throws, which includes the
     * null service returned for type 0 or an unknown type; the sync loops count null as a failure.
     */
    public Map<String,Object> send(ShareContent content,ShareObject so){
    	Map reMap = null;
    	try {
    		ShareService ss = getShareService(so.getSharetype());
			Log.v(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@ ShareService "+ss);
			reMap = ss.update(so.getShareusername(), so.getSharepassword(), content);
    	}catch(Exception e){
			e.printStackTrace();
		}
    	return reMap;
    }
    
    /**
     * Three outcomes: not logged in offers the login screen and passes callBack on as
     * "callBackActivity"; logged in with no bound accounts offers the binding screen and returns;
     * otherwise an edit dialog prefilled with content is shown.
     */
    public void videoSyncWeibo(String content,Activity activity,String callBack){
    	UserService us = UserService.getInstance();
		if(us.getUsername()==null||us.getUsername().trim().length()==0){
			alert("您还没有登录 前往登录吗?",activity,new DoAfterAlert(){

				@Override
				public void doit() {
					Intent intent = new Intent();
					intent.setClass(activity, UserLoginActivity.class);
					intent.putExtra("callBackActivity", callBack);
					activity.startActivity(intent);
				}
				
			});
		}else{
			ArrayList<ShareObject> list = us.getShareList();
			if(list==null||list.size()==0){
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
			// Inflated with no parent because the view only becomes the dialog's content through
			// setView.
			final View textEntryView = factory.inflate(R.layout.videosharecontentedit, null);
			EditText share_content_edit = (EditText)textEntryView.findViewById(R.id.share_content_edit);
			share_content_edit.requestFocus();
			share_content_edit.setText(content);
	        Dialog d = new AlertDialog.Builder(activity).setTitle("分享内容").setView(textEntryView).setPositiveButton(
	                R.string.str_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
		
							// The text is read again at click time, so edits made in the dialog
							// are what gets sent; a blank result toasts and stops, otherwise the
							// three-argument sync runs with no image URL and without the
							// sync-action check.
							EditText share_content_edit = (EditText)textEntryView.findViewById(R.id.share_content_edit);
							String share_content_edit_str = share_content_edit.getText().toString();
							if(share_content_edit_str==null||share_content_edit_str.trim().length()==0){
								Toast.makeText(activity,activity.getString(R.string.str_login_failed_msg),
										Toast.LENGTH_SHORT).show();
								return;
							}
							
							//share to weibo
							sync(share_content_edit_str,activity,null);
	                    }
	                }).setNegativeButton(
	                R.string.str_cancel, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {

	                    }
	                }).create();
	        d.show();
		}
    }
    
    /**
     * Action run when the user confirms an alert shown by alert.
     */
    private interface DoAfterAlert{
    	void doit();
    }
    
    /**
     * Shows a title-only dialog with OK and cancel; OK runs daa when it is non-null, cancel does
     * nothing beyond closing the dialog.
     */
    private void alert(String msg,Activity activity,final DoAfterAlert daa){
    	Dialog d = new AlertDialog.Builder(activity).setTitle(msg).setPositiveButton(
                R.string.str_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	if(daa!=null){
                    		daa.doit();
                    	}
                    }
                }).setNegativeButton(
                R.string.str_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
    	d.show();
    }
    /**
     * Same flow as the overload taking a syncaction but without the sync-action gate, so it sends
     * whenever UserService exists.
     */
    public void sync(String content,final Activity activity,final String imageUrl){
    	Log.v(TAG, "imageUrl:"+imageUrl);
    	//check user status
		UserService us = UserService.getInstance();
		
		if(us!=null){
			//init qq key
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
						ArrayList<ShareObject> list =  us.getShareList();
						ShareContent sc = new ShareContent(content,imageUrl);
						if(list!=null&&list.size()>0){
							for(ShareObject so : list){
								if(ShareService.appName==null) {
									ShareService.appName = activity.getPackageName();
								}
								Map resultMap = send(sc,so);
								if(resultMap!=null&&resultMap.containsKey("result")&&!"failed".equals(resultMap.get("result"))){
									result.add(so);
								}
							}
						}
						setCallbackParameter("result",result);
						return 0;
					}
					
				});
				
				asynchronous.asyncCallback(new AsyncCallback(){

					@Override
					public void callback(Context c,
							Map<String, Object> outputparameter, Message m) {
						// Unlike the other overload, no successful account here produces a failure
						// alert with no follow-up action.
						ArrayList<ShareObject> result = (ArrayList<ShareObject>)outputparameter.get("result");
						if(result==null||result.size()==0){
							alert("分享失败",activity,null);
						}else{
							UserService us = UserService.getInstance(); 
							String msg = "成功同步到";
							for(int i=0;i<result.size();i++){
								ShareObject so = result.get(i);
								if(i==0){
									msg+=us.getShareName(so.getSharetype());
								}else{
									msg+=","+us.getShareName(so.getSharetype());
								}
							}
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						}		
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
