/*
 * Builds the user-centre screen. onCreate fills in the display name and avatar and wires the
 * logout, back, sync, message, friend and nickname buttons. onResume redraws the three
 * share-binding rows and the phone-binding controls each time the screen comes back. Every call
 * into UserService or the SMS service is wrapped in an Asynchronous: an AsyncProcess makes the
 * call and stores its outcome with setCallbackParameter, then an AsyncCallback or
 * AsyncExceptionHandle updates views and shows a toast. The listener fields BindOnClickListener
 * and AtOnClickListener serve all three share rows and tell them apart by parsing the clicked
 * view's tag as share type 1, 2 or 3. The shareObject field passes a bind click's share into its
 * login-dialog task, and syncactionmap holds the sync-settings dialog's choices.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.ConvertUtil;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.StringUtil;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.message.UserFriendListActivity;
import com.allavel.user.message.UserMessageListActivity;
import com.allavel.user.message.UserMessageService;
import com.allavel.user.sms.BindSmsActivity;
import com.allavel.user.sms.BindSmsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserActivity extends Activity{

	private static String TAG = "UserActivity";
	
	/**
	 * Kept as a field so anonymous listeners and dialog callbacks can pass the activity as a
	 * Context, or call finish on it, without qualifying UserActivity.this each time.
	 */
	private Activity context = UserActivity.this;
	
	
	/**
	 * Sets up only the views that don't depend on share bindings: name, avatar and button
	 * listeners. Share rows and phone controls are built in onResume instead, so they are rebuilt
	 * on every return to the screen.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.user);
		// Touches the shared image loader before the avatar request below, which goes through the
		// same instance.
		AsyncImageLoader.instance();	
		
		UserService userService = UserService.getInstance();
		//设置用户名
		TextView tv = (TextView) findViewById(R.id.usernamedesc);
		if (tv != null) {
			String name = userService.getUsername();
			// The nickname wins over the username only when it is non-null and non-empty. For
			// example, username "u1" with nickname "" shows "u1", and with nickname "Bob" shows
			// "Bob".
			if (userService.getNickname() != null && !"".equals(userService.getNickname())) {
				name = userService.getNickname();
			}
			tv.setText(name);
		}
		
		//设置用户头像
		final ImageView imageView = (ImageView) findViewById(R.id.userPic);
		if(imageView!=null){
			// The bundled default picture is set first, so the view shows it when no photo URL is
			// stored and while a remote photo is still loading.
			imageView.setImageResource(R.drawable.default_user);
			if(userService.getUserphoto()!=null&&!"".equals(userService.getUserphoto())){
				imageView.setTag(userService.getUserphoto());
				// loadBitmap either returns an already cached bitmap, which is applied right away
				// below, or leaves imageLoaded to set the bitmap once it arrives. Both paths write
				// to the same final imageView.
				Bitmap cachedImage = AsyncImageLoader.instance().loadBitmap(
						userService.getUserphoto(), new AsyncImageLoader.ImageCallback() {
							public void imageLoaded(Bitmap imageDrawable,
									String imageUrl) {
								imageView.setImageBitmap(imageDrawable);
							}
						}, false,20);

				if (cachedImage != null) {
					imageView.setImageBitmap(cachedImage);
				}
			}
		}
		
		//退出登录
		Button logout_button = (Button)findViewById(R.id.logout_button);
		if(logout_button != null){
			logout_button.setOnClickListener(new View.OnClickListener(){

				// Logout only calls UserService and shows a toast. The activity itself stays open
				// and its views are not changed here.
				public void onClick(View v) {
					UserService userService = UserService.getInstance();
					userService.logout(context);
					Toast.makeText(context, getString(R.string.str_logout_ok),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		//标题
        TextView title_msg = (TextView)findViewById(R.id.title_msg);
        if(title_msg != null){
        	title_msg.setText("用户中心");
        }	
        
        //返回
        Button logout_back_button = (Button)findViewById(R.id.logout_back_button);
		if(logout_back_button != null){
			logout_back_button.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					finish();
				}
			});
		}
		
		//同步
		Button sync_button = (Button)this.findViewById(R.id.sync_button);
		if(sync_button!=null){
			sync_button.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					// showDialog makes the activity build this dialog once through onCreateDialog
					// and reuse that instance on later clicks. The checked items therefore come
					// from the stored sync value as it was at first creation.
					showDialog(DIALOG_SHARE_SETTING);
				}
			});
		}
		//我的消息
		Button mymessage_btn = (Button)this.findViewById(R.id.mymessage_btn);
		
		UserMessageService userMessageService = UserMessageService.getInstance();
		// When messages are turned off, the button is hidden and gets no listener. mymessage_btn
		// is used without a null check, so the layout has to contain it.
		if(!userMessageService.isOpenMessage(context)){
			//不显示
			mymessage_btn.setVisibility(View.GONE);
		}else{
			//显示新消息数量
			int count = userMessageService.getInboxCount(this);
			// The label changes only for a positive count, so with zero the layout's own text
			// stays. For example, a count of 3 produces "3" followed by the fixed suffix.
			if(count>0){
				mymessage_btn.setText(count+"条新消息");
			}
			mymessage_btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {	
					Intent intent = new Intent();
					intent.setClass(UserActivity.this, UserMessageListActivity.class);
					startActivity(intent);
				}});
		}
		
		//我的好友
		Button myfriends_btn = (Button)this.findViewById(R.id.myfriends_btn);
		// Same pattern as the message button: when friends are off, myfriends_btn is hidden and
		// gets no listener, and the view must exist in the layout.
		if(!userMessageService.isOpenFriend(context)){
			//不显示
			myfriends_btn.setVisibility(View.GONE);
		}else{
			myfriends_btn.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {	
					Intent intent = new Intent();
					intent.setClass(UserActivity.this, UserFriendListActivity.class);
					startActivity(intent);
				}});
		}

		
		//更新昵称
		Button btnupdatenickname = (Button)findViewById(R.id.btnupdatenickname);
		if(btnupdatenickname != null){
			btnupdatenickname.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					// A new EditText is made on every click, so the dialog always opens empty. Its
					// text is read only when the positive button is pressed.
					final EditText editText = new EditText(context);
					new AlertDialog.Builder(context).setTitle("请输入昵称").setIcon(
							android.R.drawable.ic_dialog_info).setView(
							editText).setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String nickName = editText.getText()
											.toString();
									// The raw text is passed on untrimmed, so an empty or
									// all-space nickname still goes through the comparison and the
									// server call.
									updateNickName(nickName);
								}
							}).setNegativeButton("取消", null).show();
				}
			});
		}		
		
	}

	public void updateNickName(final String nickName) {
		final UserService userService = UserService.getInstance();
		final String userName = userService.getUsername();
		// nickName must be non-null. When it equals the stored nickname, the success text is shown
		// and the server is never called. A null stored nickname never matches, so the request is
		// sent.
		if (nickName.equals(userService.getNickname())) {
			Toast.makeText(context, context.getString(R.string.str_success_nickname), Toast.LENGTH_SHORT)
					.show();
		} else {
			Asynchronous asynchronous = new Asynchronous(context);
			asynchronous.setLoadingMsg("提交中...");
			asynchronous.asyncProcess(new AsyncProcess() {
				public int process(Context context,
						Map<String, Object> inputparameter) throws Exception {
					// The server reply is handed to the callback under the key "res". A null reply
					// is the failure case checked in the callback.
					String res = userService.updateNickName(nickName, userName);
					setCallbackParameter("res", res);
					return 0;
				}

			});
			asynchronous.asyncCallback(new AsyncCallback() {
				public void callback(Context context,
						Map<String, Object> outputparameter, Message m) {
					Object result = outputparameter.get("res");
					if (result == null) {
						Toast.makeText(context, "修改昵称失败", Toast.LENGTH_SHORT).show();
					} else {

						try {
							// The reply is decrypted with UserInfoCrypto before parsing, and must
							// then be JSON carrying both resultCode and message.
							String res = UserInfoCrypto.decrypt(result
									.toString());
							JSONObject jsonObject = new JSONObject(res);
							long rescode = jsonObject.getLong("resultCode");
							String message = jsonObject.getString("message");
							// Only resultCode 1 saves the nickname in UserService and updates the
							// usernamedesc view. Any other code still shows the server's message
							// after URL-decoding it.
							if (rescode == 1) {
								userService.setNickname(nickName);
								
								TextView usernamedesc = (TextView) findViewById(R.id.usernamedesc);
								if (usernamedesc != null) {
									usernamedesc.setText(nickName);
								}
							}
							Toast.makeText(context,
									StringUtil.urlDecode(message), Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {

						}
					}

				}
			});
			// The failure path shows the same text as a null reply, so the user sees one message
			// for both kinds of failure.
			asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
				public void handle(Context context, Exception e, Message m) {
					Toast.makeText(context, "修改昵称失败", Toast.LENGTH_SHORT).show();
				}
			});

			asynchronous.start();
		}
	}


	@Override
	public void onPause() {
		Log.v(TAG, "<><><><><>onPause()");
		super.onPause();
		// Paired with the MobclickAgentWrapper.onResume call in onResume.
		MobclickAgentWrapper.onPause(this);
	}

	/**
	 * 显示绑定的分享
	 */
	public void CreateShareList(List<ShareObject> list){
		//获得新浪微博分享
		ShareObject sinaShare = list.get(0);
		// Indices 0, 1 and 2 of the list feed the tvSina, tvQQ and tvkaixin rows, so the list
		// needs at least three entries. A null entry leaves that row's text, icons and listeners
		// untouched. For each row, isHasThisShare chooses between "cancel binding" text with the
		// normal icon and "bind" text with the _light icon. The attention text and icon are the
		// same in both branches.
		UserService userService = UserService.getInstance();
		if(sinaShare != null){
			TextView tvSina_Binding = (TextView)findViewById(R.id.tvSina_Binding);
			TextView tvSina_Attention = (TextView)findViewById(R.id.tvSina_attention);
			String shareName=userService.getShareName(sinaShare.getSharetype());
			if(userService.isHasThisShare(sinaShare.getSharetype(), context)){
				tvSina_Binding.setText("取消"+shareName+"绑定");	
				findViewById(R.id.tvSina_BindingPic).setBackgroundResource(R.drawable.sina);
				
				tvSina_Attention.setText("关注快手"+shareName);
				findViewById(R.id.tvSina_attentionPic).setBackgroundResource(R.drawable.sina_attention);
			}else{
				tvSina_Binding.setText("绑定"+shareName);
				findViewById(R.id.tvSina_BindingPic).setBackgroundResource(R.drawable.sina_light);
				
				tvSina_Attention.setText("关注快手"+shareName);
				findViewById(R.id.tvSina_attentionPic).setBackgroundResource(R.drawable.sina_attention);
			}
			//绑定,取消绑定事件
			LinearLayout llSina_binding = (LinearLayout)findViewById(R.id.llSina_binding);
			// These are the same listener objects for every row. They work out the share type from
			// the clicked layout's tag, which the layout sets, not this method.
			llSina_binding.setOnClickListener(BindOnClickListener);
			
			//关注事件
			LinearLayout llSina_attention = (LinearLayout)findViewById(R.id.llSina_attention);
			llSina_attention.setOnClickListener(AtOnClickListener);
		}
		
		//获得QQ微博分享
		ShareObject qqShare = list.get(1);
		// Same steps as the first row, using the tvQQ views and the qq drawables.
		if(qqShare != null){
			TextView tvQQ_Binding = (TextView)findViewById(R.id.tvQQ_Binding);
			TextView tvQQ_Attention = (TextView)findViewById(R.id.tvQQ_attention);
			String shareName=userService.getShareName(qqShare.getSharetype());
			if(userService.isHasThisShare(qqShare.getSharetype(), context)){
				tvQQ_Binding.setText("取消"+shareName+"绑定");	
				findViewById(R.id.tvQQ_BindingPic).setBackgroundResource(R.drawable.qq);
				
				tvQQ_Attention.setText("关注快手"+shareName);
				findViewById(R.id.tvQQ_attentionPic).setBackgroundResource(R.drawable.qq_attention);
			}else{
				tvQQ_Binding.setText("绑定"+shareName);
				findViewById(R.id.tvQQ_BindingPic).setBackgroundResource(R.drawable.qq_light);
				
				tvQQ_Attention.setText("关注快手"+shareName);
				findViewById(R.id.tvQQ_attentionPic).setBackgroundResource(R.drawable.qq_attention);
			}
			//绑定,取消绑定事件
			LinearLayout llQQ_binding = (LinearLayout)findViewById(R.id.llQQ_binding);
			llQQ_binding.setOnClickListener(BindOnClickListener);
			
			//关注事件
			LinearLayout llQQ_attention = (LinearLayout)findViewById(R.id.llQQ_attention);
			llQQ_attention.setOnClickListener(AtOnClickListener);
		}
		

		//获得开心网分享
		ShareObject kaixinShare = list.get(2);
		// Same steps again, using the tvkaixin views and the kaixin drawables.
		if(kaixinShare != null){
			TextView tvkaixin_Binding = (TextView)findViewById(R.id.tvkaixin_Binding);
			TextView tvkaixin_Attention = (TextView)findViewById(R.id.tvkaixin_attention);
			String shareName=userService.getShareName(kaixinShare.getSharetype());
			if(userService.isHasThisShare(kaixinShare.getSharetype(), context)){
				tvkaixin_Binding.setText("取消"+shareName+"绑定");
				findViewById(R.id.tvkaixin_BindingPic).setBackgroundResource(R.drawable.kaixin);
				
				tvkaixin_Attention.setText("关注快手"+shareName);
				findViewById(R.id.tvkaixin_attentionPic).setBackgroundResource(R.drawable.kaixin_attention);
			}else{
				tvkaixin_Binding.setText("绑定"+shareName);
				findViewById(R.id.tvkaixin_BindingPic).setBackgroundResource(R.drawable.kaixin_light);
				
				tvkaixin_Attention.setText("关注快手"+shareName);
				findViewById(R.id.tvkaixin_attentionPic).setBackgroundResource(R.drawable.kaixin_attention);
			}
			//绑定,取消绑定事件
			LinearLayout llkaixin_binding = (LinearLayout)findViewById(R.id.llkaixin_binding);
			llkaixin_binding.setOnClickListener(BindOnClickListener);
			
			//关注事件
			LinearLayout llkaixin_attention = (LinearLayout)findViewById(R.id.llkaixin_attention);
			llkaixin_attention.setOnClickListener(AtOnClickListener);
		}
	}
	

	
	/**绑定事件*/
	View.OnClickListener BindOnClickListener = new View.OnClickListener() {
		// The clicked layout's tag must be a numeric string. Integer.parseInt throws for a missing
		// or non-numeric tag. A bound share asks for confirmation and then unbinds. An unbound
		// share starts the bind flow for type 1, 2 or 3, and any other type does nothing.
		public void onClick(View view) {
			// All six row labels are looked up up front and captured as finals, so the unbind
			// callback can redraw whichever row matches shareType.
			final TextView tvSina_Binding = (TextView)findViewById(R.id.tvSina_Binding);
			final TextView tvSina_Attention = (TextView)findViewById(R.id.tvSina_attention);
			
			final TextView tvQQ_Binding = (TextView)findViewById(R.id.tvQQ_Binding);
			final TextView tvQQ_Attention = (TextView)findViewById(R.id.tvQQ_attention);
			
			final TextView tvkaixin_Binding = (TextView)findViewById(R.id.tvkaixin_Binding);
			final TextView tvkaixin_Attention = (TextView)findViewById(R.id.tvkaixin_attention);
			

			UserService userService = UserService.getInstance();
			//处理被点击的微博类型 int
			final int shareType = Integer.parseInt(view.getTag().toString());
			//得到ShareObject
			shareObject = userService.getShareObject(shareType);
			// Assigned to the shareObject field, not a local, because the login-dialog tasks read
			// it later. When UserService holds no object for the type, a new one built from the
			// share name and type stands in, so getSharename and getSharetype still work in the
			// dialogs.
			if(shareObject==null){
				String shareName=userService.getShareName(shareType);
				shareObject=new ShareObject(shareName,shareType);
			}
			//已经绑定？
			if(userService.isHasThisShare(shareType, context)){
				//已经绑定
				new AlertDialog.Builder(UserActivity.this).setMessage("取消绑定"+shareObject.getSharename()+"？").setPositiveButton(R.string.install_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						final UserService userService = UserService.getInstance();
						
						Asynchronous asynchronous = new Asynchronous(context);
						asynchronous.setLoadingMsg("取消绑定中,请稍等...");
						// The task fetches the ShareObject from UserService again rather than
						// using the field. Its stored share username and password are what
						// unbinding receives.
						asynchronous.asyncProcess(new AsyncProcess(){

							public int process(Context c,Map<String, Object> inputparameter) 
							{
								//取得ShareObject
								ShareObject aShareObject = userService.getShareObject(shareType);
								//取消绑定
								UserResult userResult = userService.unbinding(aShareObject.getShareusername(),aShareObject.getSharepassword(), 
										aShareObject.getSharetype(),context);
								setCallbackParameter("UserResult", userResult);
								return 0;
							}
						});
						
						asynchronous.asyncCallback(new AsyncCallback(){

							public void callback(Context c,Map<String, Object> outputparameter, Message m) 
							{
								// Result code 1 is the only success. Only then is the matching row
								// switched back to "bind" text with the _light icon. Type 1 also
								// calls removeSharePreAccess for the current user, while types 2
								// and 3 only redraw. The other labels and icons are left as they
								// were.
								UserResult userResult = (UserResult) outputparameter.get("UserResult");
								//取消绑定成功
								if (userResult.getResultcode() == 1) {
									UserService userService = UserService.getInstance();	
									String shareName=userService.getShareName(shareType);
									
									//SINA
									if(shareType==1)
									{
										//删除本地缓存
										userService.removeSharePreAccess(userService.getUsername(),getApplication());
										//文字绑定变动
										tvSina_Binding.setText("绑定"+shareName);
										//亮图标
										findViewById(R.id.tvSina_BindingPic).setBackgroundResource(R.drawable.sina_light);
										//文字关注变动
										tvSina_Attention.setText("关注快手"+shareName);
										//灰色关注图标
										findViewById(R.id.tvSina_attentionPic).setBackgroundResource(R.drawable.sina_attention);
									}else if(shareType==2){
										//文字绑定变动
										tvQQ_Binding.setText("绑定"+shareName);
										//亮图标
										findViewById(R.id.tvQQ_BindingPic).setBackgroundResource(R.drawable.qq_light);
										//文字关注变动
										tvQQ_Attention.setText("关注快手"+shareName);
										//灰色关注图标
										findViewById(R.id.tvQQ_attentionPic).setBackgroundResource(R.drawable.qq_attention);
									}else if(shareType==3){
										//文字绑定变动
										tvkaixin_Binding.setText("绑定"+shareName);
										//亮图标
										findViewById(R.id.tvkaixin_BindingPic).setBackgroundResource(R.drawable.kaixin_light);
										//文字关注变动
										tvkaixin_Attention.setText("关注快手"+shareName);
										//灰色关注图标
										findViewById(R.id.tvkaixin_attentionPic).setBackgroundResource(R.drawable.kaixin_attention);
									}

									//提示信息
									Toast.makeText(c,"取消绑定成功", Toast.LENGTH_SHORT).show();
								}else{
									//提示信息
									Toast.makeText(c,"取消绑定失败", Toast.LENGTH_SHORT).show();
								}
							}						
						});

						asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

							public void handle(Context c,Exception e, Message m) {
								//提示信息
								Toast.makeText(c,"网络问题,取消绑定失败", Toast.LENGTH_SHORT).show();								
							}			
						});				
						asynchronous.start();		
					}
				}).setNegativeButton(R.string.get_videoinfo_goback, 
				new DialogInterface.OnClickListener() {
					// Empty listener: the dialog closes by itself and no request is made.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create().show();
			}
			//没绑定
			else{
				//新浪微博
				if (shareType==1){
					// 包名包含weibo.shortgaoxiao时启动WebView绑定
					if(context.getPackageName().trim().toLowerCase().contains("weibo.shortgaoxiao")){
						// When the package name contains the checked string, type 1 binds through
						// WeiboWebViewActivity in the same way as type 2. It passes action
						// "UserBindShare" and the share type as extras, then finishes this
						// activity.
						Intent intent = new Intent();
						intent.setClass(context, WeiboWebViewActivity.class);
						intent.putExtra("action", "UserBindShare");
						intent.putExtra("shareType", 1);
						startActivity(intent);
						context.finish();
					}else{
						//开启登录对话框，输入新浪用户名、密码，登录
						LayoutInflater factory = LayoutInflater.from(context);
						// Otherwise a sharelogindialog view collects a share username and
						// password. The two EditTexts are found by id in this inflated view when
						// the user confirms.
						final View textEntryView = factory.inflate(R.layout.sharelogindialog,null);	
						//输入登录用户名和密码对话框
						AlertDialog loginDlg = new AlertDialog.Builder(UserActivity.this).setTitle("请输入新浪微博用户名密码").setView(textEntryView).
						setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								final String shareusername = ((EditText) textEntryView.findViewById(R.id.share_username_edit)).getText().toString();
								final String sharepassword = ((EditText) textEntryView.findViewById(R.id.share_password_edit)).getText().toString();
								// Both fields must be non-blank after trimming, yet the untrimmed
								// values are what get sent. For example, " ab " passes and is sent
								// with its spaces. A blank field shows str_login_failed_msg and no
								// request is made.
								if(shareusername!=null && shareusername.trim().length()!=0 && sharepassword!=null && sharepassword.trim().length()!=0){

									//绑定方法
									Asynchronous asynchronous = new Asynchronous(context);
									asynchronous.setLoadingMsg("绑定中,请稍等...");
									asynchronous.asyncProcess(new AsyncProcess(){

										public int process(Context c,Map<String, Object> inputparameter) 
										{
											final UserService userService = UserService.getInstance();
											// The share type and name come from the shareObject
											// field as it is when the task runs, not as it was
											// when the dialog opened.
											UserResult userResult = userService.binding(shareObject.getSharetype(), shareObject.getSharename(), shareusername, sharepassword,context,null,null,null);
											setCallbackParameter("UserResult", userResult);
											return 0;
										}
									});

									asynchronous.asyncCallback(new AsyncCallback(){

										public void callback(Context c,Map<String, Object> outputparameter, Message m) 
										{
											final UserService userService = UserService.getInstance();
											UserResult userResult = (UserResult) outputparameter.get("UserResult");
											// Code 1 is success. Code 4 shows the "this share
											// account is already bound" text, and code 2 shows the
											// "you already bound this share" text. Any other code
											// shows the generic bind failure.
											if (userResult.getResultcode() == 1) {
												Toast.makeText(context, "绑定成功!", Toast.LENGTH_SHORT).show();
												//设置其为同步
												bindSyncShare();
												// After a success, bindSyncShare turns on sync
												// actions "1,2", and then a new UserActivity is
												// started so the rows are redrawn from UserService.
												// This instance is not finished.
												Intent intent = new Intent();
												intent.setClass(context, UserActivity.class);
												startActivity(intent);
											}else if(userResult.getResultcode()==4){
												Toast.makeText(context,"您绑定的"+userService.getShareName(shareObject.getSharetype())+"用户已经被绑定过,绑定失败 !", Toast.LENGTH_SHORT).show();
											}else if(userResult.getResultcode()==2){
												Toast.makeText(context,"您已经绑定过该分享,绑定失败", Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(context, "绑定失败", Toast.LENGTH_SHORT).show();
											}	
										}
									});

									asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

										public void handle(Context c,Exception e, Message m) {
											Toast.makeText(c, "网络问题,绑定失败", Toast.LENGTH_SHORT).show();									
										}			
									});				
									asynchronous.start();				

								}else{
									Toast.makeText(context, getString(R.string.str_login_failed_msg), Toast.LENGTH_SHORT).show();
								}

							}
						}).setNegativeButton(R.string.str_cancel,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						}).create();

						loginDlg.show();

					}

					//腾讯微博
				}else if (shareType==2){
					//启动WebView绑定
					Intent intent = new Intent();
					// Type 2 always binds through WeiboWebViewActivity with the same extras as the
					// type 1 web path, then finishes this activity.
					intent.setClass(context, WeiboWebViewActivity.class);
					intent.putExtra("action", "UserBindShare");
					intent.putExtra("shareType", 2);
					startActivity(intent);
					context.finish();
				}
				//开心网
				else if (shareType==3){
					//开启登录对话框，输入开心网用户名、密码，登录
					LayoutInflater factory = LayoutInflater.from(context);
					// Type 3 repeats the password-dialog flow of type 1 with its own title. The
					// same checks apply: both fields non-blank, result codes 1, 4 and 2, and the
					// restart on success.
					final View textEntryView = factory.inflate(R.layout.sharelogindialog,null);		    	
					AlertDialog loginDlg = new AlertDialog.Builder(UserActivity.this).setTitle("请输入开心网用户名密码").setView(textEntryView).
					setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							final String shareusername = ((EditText) textEntryView.findViewById(R.id.share_username_edit)).getText().toString();
							final String sharepassword = ((EditText) textEntryView.findViewById(R.id.share_password_edit)).getText().toString();
							if(shareusername!=null && shareusername.trim().length()!=0 && sharepassword!=null && sharepassword.trim().length()!=0){

								//绑定方法
								Asynchronous asynchronous = new Asynchronous(context);
								asynchronous.setLoadingMsg("绑定中,请稍等...");
								asynchronous.asyncProcess(new AsyncProcess(){

									public int process(Context c,Map<String, Object> inputparameter) 
									{
										final UserService userService = UserService.getInstance();
										UserResult userResult = userService.binding(shareObject.getSharetype(), shareObject.getSharename(), shareusername, sharepassword,context,null,null,null);
										setCallbackParameter("UserResult", userResult);
										return 0;
									}
								});

								asynchronous.asyncCallback(new AsyncCallback(){

									public void callback(Context c,Map<String, Object> outputparameter, Message m) 
									{
										final UserService userService = UserService.getInstance();
										UserResult userResult = (UserResult) outputparameter.get("UserResult");
										if (userResult.getResultcode() == 1) {
											Toast.makeText(context, "绑定成功!", Toast.LENGTH_SHORT).show();
											//设置其为同步
											bindSyncShare();
											Intent intent = new Intent();
											intent.setClass(context, UserActivity.class);
											startActivity(intent);
										}else if(userResult.getResultcode()==4){
											Toast.makeText(context,"您绑定的"+userService.getShareName(shareObject.getSharetype())+"用户已经被绑定过,绑定失败 !", Toast.LENGTH_SHORT).show();
										}else if(userResult.getResultcode()==2){
											Toast.makeText(context,"您已经绑定过该分享,绑定失败", Toast.LENGTH_SHORT).show();
										}else{
											Toast.makeText(context, "绑定失败", Toast.LENGTH_SHORT).show();
										}	
									}
								});

								asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

									public void handle(Context c,Exception e, Message m) {
										Toast.makeText(c, "网络问题,绑定失败", Toast.LENGTH_SHORT).show();									
									}			
								});				
								asynchronous.start();				

							}else{
								Toast.makeText(context, getString(R.string.str_login_failed_msg), Toast.LENGTH_SHORT).show();
							}

						}
					}).setNegativeButton(R.string.str_cancel,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();

					loginDlg.show();					
				}

			}

		}
	};	
	
	/**
	 * Holds the share from the most recent bind click. The type 1 and type 3 login tasks read it
	 * when they run, so they use whatever the last click set.
	 */
	private ShareObject shareObject;
	
	/**
	 * Ids for showDialog and onCreateDialog. DIALOG_SHARE_SETTING and DIALOG_SHARE_REG have cases
	 * in onCreateDialog, and any other id yields a null dialog.
	 */
	private final int DIALOG_SHARE_SETTING = 1;
	private final int DIALOG_BINDING_SHARE = 2;
	private final int DIALOG_SHARE_REG = 3;
	
	/**
	 * Keys "1" and "2" stand for the sync actions currently checked. The values are always empty
	 * strings, so only the key set matters. getSyncAction only adds keys, while the multi-choice
	 * dialog adds and removes them.
	 */
	private Map<String, String> syncactionmap = new HashMap<String, String>();
	
	
	/**
	 * Returns the two checked states for the sync dialog, matched by substring. Index 0 is true
	 * when the stored value contains "1", and index 1 when it contains "2". For example, "2,"
	 * gives {false, true} and adds key "2" to syncactionmap. A null or blank value gives {false,
	 * false} and leaves the map unchanged.
	 */
	private boolean[] getSyncAction(){
		boolean[] arr;
		UserService userService = UserService.getInstance();
		String syncValue =	userService.getSyncaction();
		if(syncValue!=null&&syncValue.trim().length()!=0){
			arr = new boolean[2];
			if(syncValue.indexOf("1")>-1){
				syncactionmap.put("1", "");
				arr[0] = true;
			}else{
				arr[0] = false;
			}
			if(syncValue.indexOf("2")>-1){
				syncactionmap.put("2", "");
				arr[1] = true;
			}else{
				arr[1] = false;
			}
			return arr;
		}
		arr = new boolean[2];
		return arr;
	}
	
	/**
	 * Sets sync actions "1,2" for the current user and ignores the returned UserResult. It is
	 * called from the bind success callbacks, and any exception is printed rather than passed on.
	 */
	private void bindSyncShare(){
		try{
			Log.v(TAG, "bindSyncShare!!"); 
			final UserService userService = UserService.getInstance();
			userService.syncAction(userService.getUsername(), "1,2",context) ;
		}catch(Exception exception){
			exception.printStackTrace();
		}
	}
	
		
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		// getSyncAction runs for every id, so syncactionmap is seeded even when the dialog being
		// built is not the sync one.
		final boolean[] syncArr = getSyncAction();

		switch (id) {
		//同步弹出框
		case DIALOG_SHARE_SETTING:
			
			dialog = new AlertDialog.Builder(this).setTitle(R.string.str_share_setting)
			.setMultiChoiceItems(R.array.str_sync_action_array,syncArr, new DialogInterface.OnMultiChoiceClickListener(){   
		        // whichButton counts from 0, so item 0 maps to key "1" and item 1 to key "2". This
		        // matches the indexes that getSyncAction fills.
		        public void onClick(DialogInterface dialog, int whichButton,boolean isChecked) { 
		        	if(isChecked){
		        		syncactionmap.put(whichButton+1+"", "");
		        	}else{
		        		syncactionmap.remove(whichButton+1+"");
		        	}
	         }   
			})
			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int whichButton) {
					// Joins the map keys in HashMap iteration order, putting a comma after each
					// one. For example, keys 1 and 2 give "1,2," in some order, and an empty map
					// gives "". The string reaches the task as input parameter "syncaction".
					String syncaction = "";
					Set<String> keySet = syncactionmap.keySet();
					Iterator<String> iter = keySet.iterator();
					while(iter.hasNext()){
						String key = iter.next();
						syncaction = syncaction +key+",";
					}
					//提交同步内容到服务器
					Asynchronous asynchronous = new Asynchronous(UserActivity.this.context);
					asynchronous.setLoadingMsg("同步设置中,请稍等...");
					asynchronous.setInputParameter("syncaction", syncaction);
					asynchronous.asyncProcess(new AsyncProcess(){
						public int process(Context c,Map<String, Object> inputparameter) 
						{
							String syncaction = (String)inputparameter.get("syncaction");
							final UserService userService = UserService.getInstance();
							UserResult userResult = userService.syncAction(userService.getUsername(), syncaction,c) ;
							setCallbackParameter("UserResult", userResult);
							return 0;
						}
					});
					asynchronous.asyncCallback(new AsyncCallback(){
						public void callback(Context c,Map<String, Object> outputparameter, Message m) 
						{
							UserResult userResult = (UserResult) outputparameter.get("UserResult");
							// On code 1 a new UserActivity is started, so a freshly built screen
							// and dialog show the new settings.
							if (userResult.getResultcode() == 1) {
								Toast.makeText(c, "同步设置成功", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.setClass(context, UserActivity.class);
								startActivity(intent);
							}else{
								Toast.makeText(c, "同步设置失败", Toast.LENGTH_SHORT).show();
							}	
						}
					});

					asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

						public void handle(Context c,Exception e, Message m) {
							Toast.makeText(c, "网络问题,同步设置失败", Toast.LENGTH_SHORT).show();								
						}			
					});				
					asynchronous.start();
				}
			})
			.setNegativeButton(R.string.str_cancel, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		//同步注册
		case DIALOG_SHARE_REG:
			// Builds a sharereg view whose WebView loads BaseInterfaceConstants.SINA_REG_URL, with
			// JavaScript on and focus requested for touch input.
			LayoutInflater factory2 = LayoutInflater.from(this);
			final View textEntryView = factory2.inflate(R.layout.sharereg,null);		    	
			String url = BaseInterfaceConstants.SINA_REG_URL;
			Log.v(TAG, url);
			WebView wv = (WebView)textEntryView.findViewById(R.id.sinaWeibo);
			// The zoom setting is applied only when NVL's result for the SDK string is at least 8.
			if(Build.VERSION.SDK != null && ConvertUtil.NVL(Build.VERSION.SDK,0) >= 8) {
				wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			}
			wv.requestFocusFromTouch();
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new WebViewClient(){
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.v(TAG, "url " + url);
					if(url.startsWith("sms:")){
						String s = url.replaceAll("sms:", "");
						Intent sendIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("sms://"+s));  
						sendIntent.putExtra("sms_body", "");  
						startActivity(sendIntent);
					}
					return true;
				}
			});
			wv.loadUrl(url);
			dialog = new AlertDialog.Builder(this).setView(textEntryView)
			 .setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {

							}
						}).create();
			break;
		default:
			break;
		}
		return dialog;
	}
	/**
	 * Built with the no-argument constructor while the activity is constructed, so it runs on the
	 * main thread and may touch views. It is handed to BindSmsService.unbindsms and, whatever
	 * message it receives, redraws the phone row from UserService.getUserphone.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {		
			UserService userService = UserService.getInstance();
			TextView txtuserphone = (TextView) findViewById(R.id.txtuserphone);
			Button unbindsms_button = (Button) findViewById(R.id.unbindsms_button);
			if(txtuserphone != null){
				// A null or "0" phone counts as "no phone bound". It hides the masked number and
				// the unbind button, and the check below then shows the bind button.
				if(userService.getUserphone()==null||"0".equals(userService.getUserphone())){
					txtuserphone.setVisibility(View.GONE);
					unbindsms_button.setVisibility(View.GONE);

				}else{
					// Masking keeps characters 0 to 2 and 7 to 10, so the stored phone needs at
					// least 11 characters. For example, "12345678901" shows "123****8901".
					String phone = userService.getUserphone();
					phone = phone.substring(0, 3)
							+ "****" + phone.substring(7, 11);

					txtuserphone.setText(phone);
					txtuserphone.setVisibility(View.VISIBLE);
					unbindsms_button.setVisibility(View.VISIBLE);
				}
			}
			
			Button bindsms_button = (Button) findViewById(R.id.bindsms_button);
			if(bindsms_button != null){
				if(userService.getUserphone()==null||"0".equals(userService.getUserphone())){
					bindsms_button.setVisibility(View.VISIBLE);

				}else{
					bindsms_button.setVisibility(View.GONE);
				}
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * CreateShareList receives the static UserService.allshares list directly, so that list must
	 * already hold its three entries when the screen resumes. Running this on every resume picks
	 * up bindings made while the screen was away.
	 */
	@Override
	protected void onResume() {
		Log.v(TAG, "<><><><><>onResume()");
		final UserService userService = UserService.getInstance();
		ArrayList<ShareObject> allshares =UserService.allshares;
		//创建分享列表
		CreateShareList(allshares);
		
		super.onResume();
		MobclickAgentWrapper.onResume(this);

		Button unbindsms_button = (Button) findViewById(R.id.unbindsms_button);
		if(unbindsms_button != null){
			// The unbind listener is set again on each resume. A confirmed click passes myHandler,
			// so the phone row can be redrawn once BindSmsService is done.
			unbindsms_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(context).setTitle("手机解除绑定")
					.setMessage("你确定要解除该手机号绑定吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							BindSmsService bindSmsService = BindSmsService
							.getInstance();
							bindSmsService.unbindsms(
									context,
									UserService.getInstance()
									.getUserphone(),
									myHandler);
						}
					}).setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {

						}
					}).show();
				}
			});
		}

		TextView txtuserphone = (TextView) findViewById(R.id.txtuserphone);
		if(txtuserphone != null){
			// Applies the same "null or '0'" rule and the same masking as myHandler, but directly
			// at resume time.
			if(userService.getUserphone()==null||"0".equals(userService.getUserphone())){
				txtuserphone.setVisibility(View.GONE);
				unbindsms_button.setVisibility(View.GONE);
			}else{
				String phone =userService.getUserphone();
				phone = phone.substring(0, 3)
						+ "****" + phone.substring(7, 11);
				txtuserphone.setText(phone);		
				txtuserphone.setVisibility(View.VISIBLE);
				unbindsms_button.setVisibility(View.VISIBLE);
			}
		}

		Button bindsms_button = (Button) findViewById(R.id.bindsms_button);
		if(bindsms_button != null){

			if(userService.getUserphone()==null||"0".equals(userService.getUserphone())){
				bindsms_button.setVisibility(View.VISIBLE);

			}else{
				bindsms_button.setVisibility(View.GONE);
			}
			// Binding a phone opens BindSmsActivity. The rules above redraw the phone row when the
			// user comes back through onResume.
			bindsms_button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(UserActivity.this,
							BindSmsActivity.class);
					startActivity(intent);
				}
			});
		}
	}
	
	/**添加关注事件*/
	View.OnClickListener AtOnClickListener = new View.OnClickListener() {
		// Acts only on shares that UserService already holds. With a ShareObject, it calls
		// createFriendship in the background with the stored share username and password, then
		// resets that row's attention icon and shows a toast. Without one, types 1 to 3 get a
		// "bind first" toast and any other type does nothing.
		public void onClick(View view) {
			final UserService userService = UserService.getInstance();
			//处理被点击的微博类型 int
			final int shareType = Integer.parseInt(view.getTag().toString());
			//得到ShareObject
			final ShareObject aShareObject = userService.getShareObject(shareType);
			if(aShareObject!=null){
				Asynchronous asynchronous = new Asynchronous(UserActivity.this.context);
				asynchronous.asyncProcess(new AsyncProcess() {
					public int process(Context context,
							Map<String, Object> inputparameter) throws Exception {
						userService.createFriendship(aShareObject.getShareusername(), aShareObject.getSharepassword(), aShareObject.getSharetype(),context);
						return 0;
					}
				});
				// The callback reads nothing from outputparameter, so the icon and toast update in
				// the same way after any process run that returns normally.
				asynchronous.asyncCallback(new AsyncCallback() {
					public void callback(Context context,
							Map<String, Object> outputparameter, Message m) {
						//SINA
						if(shareType==1)
						{
							//灰色关注图标
							findViewById(R.id.tvSina_attentionPic).setBackgroundResource(R.drawable.sina_attention);
						}else if(shareType==2){
							//灰色关注图标
							findViewById(R.id.tvQQ_attentionPic).setBackgroundResource(R.drawable.qq_attention);
						}else if(shareType==3){
							//灰色关注图标
							findViewById(R.id.tvkaixin_attentionPic).setBackgroundResource(R.drawable.kaixin_attention);
						}
						Toast.makeText(context,
								"您关注了快手"+aShareObject.getSharename(), Toast.LENGTH_SHORT)
								.show();
					}
				});

				asynchronous.start();	

				//判断微博类Id，提示登陆微博	
			}else{
				//新浪微博
				if (shareType==1)
					Toast.makeText(context,
							"请先绑定新浪微博", Toast.LENGTH_SHORT)
							.show();
				//腾讯微博
				else if (shareType==2)
					Toast.makeText(context,
							"请先绑定腾讯微博", Toast.LENGTH_SHORT)
							.show();
				//开心网
				else if (shareType==3)
					Toast.makeText(context,
							"请先绑定开心网", Toast.LENGTH_SHORT)
							.show();				
			}
		}
	};



}
