/*
 * Shows the signed-in user's account screen: a greeting, logout and back buttons, optional message
 * and friend entries, and a bind/unbind plus follow-or-register pair of buttons for each of share
 * types 1 and 2. onCreate reads the UserService and UserMessageService singletons to decide which
 * buttons show and how they are labelled, then wires the click handlers. Binding type 1 by
 * username and password, and unbinding either type, run through Asynchronous: a process step
 * stores its UserResult in a map under the key "UserResult", and the callback reads that key back
 * and acts on the result code. Binding type 2 is handed to WeiboWebViewActivity, and registering
 * type 1 opens a WebView dialog built in onCreateDialog.
 */
package com.allavel.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.ConvertUtil;
import com.allavel.common.Log;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.user.message.UserFriendListActivity;
import com.allavel.user.message.UserMessageListActivity;
import com.allavel.user.message.UserMessageService;

import java.util.ArrayList;
import java.util.Map;

public class UserForVideoActivity extends Activity {

    /**
     * Log tag passed to the project Log helper in onCreateDialog and its WebViewClient.
     */
    private static String TAG = "UserForVideoActivity";

    /**
     * Alias for this activity, so anonymous listeners can reach it where a bare this would mean
     * the listener itself.
     */
    private Activity context = this;
    
    /**
     * Id passed to showDialog and matched in onCreateDialog; managed dialogs are created on the
     * first showDialog call and the same instance is reused on later calls.
     */
    private final int DIALOG_SHARE_REG = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Button logout_button;
        Button logout_back_button;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userforvideo);

        UserService userService = UserService.getInstance();

        TextView tv = (TextView) findViewById(R.id.usernamedesc);
        // The greeting is "您好!" (Hello!) followed by the username held by UserService.
        tv.setText("您好!" + userService.getUsername());

        logout_button = (Button) findViewById(R.id.logout_button);
        logout_button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                UserService userService = UserService.getInstance();
                // Logs out through UserService and confirms with a toast, but leaves this screen
                // open; the labels already set in onCreate are not refreshed.
                userService.logout(context);
                Toast.makeText(
                        context,
                        getString(R.string.str_logout_ok),
                        Toast.LENGTH_SHORT).show();
            }
        });

        logout_back_button = (Button) findViewById(R.id.logout_back_button);
        logout_back_button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                finish();
            }
        });

        Button mymessage_btn = (Button) findViewById(R.id.mymessage_btn);

        UserMessageService userMessageService = UserMessageService
                .getInstance();
        if (!userMessageService.isOpenMessage(context)) {
            mymessage_btn.setVisibility(View.GONE);
        } else {
            int count = userMessageService.getInboxCount(this);
            if (count > 0)
                mymessage_btn.setText("我有" + count + "条新的消息");
            mymessage_btn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(context, UserMessageListActivity.class);
                    startActivity(intent);
                }
            });
        }

        Button myfriends_btn = (Button) findViewById(R.id.myfriends_btn);
        // The friends entry follows the same rule as messages, minus the count: hidden when
        // friends are off, otherwise it opens the friend list.
        if (!userMessageService.isOpenFriend(context)) {
            myfriends_btn.setVisibility(View.GONE);
        } else {
            myfriends_btn.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View arg0) {
                    Intent intent = new Intent();
                    intent.setClass(context, UserFriendListActivity.class);
                    startActivity(intent);
                }
            });
        }
        
        ArrayList<ShareObject> allshares = new ArrayList<ShareObject>();
        ShareObject aSs = new ShareObject("新浪微博", 1); 
        allshares.add(aSs);
        
        // Types 1 and 2 get the same label scheme, with the name taken from getShareName. When
        // bound, the first button offers cancelling the binding and the second offers following;
        // when unbound, they offer binding and registering. These labels reflect the state at
        // creation time only.
        String shareName;
        //新浪
        shareName = userService.getShareName(1);
        Button sina_bind_cancel_btn = (Button) findViewById(R.id.sina_bind_cancel_btn);
        Button sina_createfriends_reg_btn = (Button) findViewById(R.id.sina_createfriends_reg_btn);
        if (userService.isHasThisShare(1, context)) {
            sina_bind_cancel_btn.setText("取消" + shareName + "绑定");          
            sina_createfriends_reg_btn.setText("关注快手" + shareName); 
        } else {
            sina_bind_cancel_btn.setText("我要绑定" + shareName);    
            sina_createfriends_reg_btn.setText("注册" + shareName + "用户");            
        }
        // The shareName variable is reused, now holding the name for type 2.
        shareName = userService.getShareName(2);
        Button qq_bind_cancel_btn = (Button) findViewById(R.id.qq_bind_cancel_btn);
        Button qq_createfriends_reg_btn = (Button) findViewById(R.id.qq_createfriends_reg_btn);
        if (userService.isHasThisShare(2, context)) {
            qq_bind_cancel_btn.setText("取消" + shareName + "绑定");          
            qq_createfriends_reg_btn.setText("关注快手" + shareName); 
        } else {
            qq_bind_cancel_btn.setText("我要绑定" + shareName);    
            qq_createfriends_reg_btn.setText("注册" + shareName + "用户");            
        }
        
        // The bound state is read again at click time rather than taken from the labels. Bound
        // leads to unbind(), which receives this pair of button ids so it can reset their labels;
        // unbound opens a username/password dialog built fresh on each click.
        sina_bind_cancel_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                UserService userService = UserService.getInstance();
                if (userService.isHasThisShare(1, context)) {
                    unbind(1, R.id.sina_bind_cancel_btn, R.id.sina_createfriends_reg_btn);
                } else {
                    LayoutInflater factory = LayoutInflater
                            .from(UserForVideoActivity.this.context);
                    final View textEntryView = factory.inflate(
                            R.layout.sharelogindialog, null);

                    Dialog dialog = new AlertDialog.Builder(
                            UserForVideoActivity.this)
                            .setTitle("请输入新浪微博用户名密码")
                            .setView(textEntryView)
                            .setPositiveButton(R.string.str_ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // The fields are read when OK is pressed, from the
                                            // view inflated for this particular dialog.
                                            String shareusername = ((EditText) textEntryView
                                                    .findViewById(R.id.share_username_edit))
                                                    .getText().toString();
                                            String sharepassword = ((EditText) textEntryView
                                                    .findViewById(R.id.share_password_edit))
                                                    .getText().toString();
                                            // Blank or whitespace-only input shows the
                                            // login-failed toast and returns. The positive button
                                            // still dismisses the dialog, so the user has to tap
                                            // the bind button again to retry.
                                            if (shareusername == null
                                                    || shareusername.trim()
                                                            .length() == 0
                                                    || sharepassword == null
                                                    || sharepassword.trim()
                                                            .length() == 0) {
                                                Toast.makeText(
                                                        context,
                                                        getString(R.string.str_login_failed_msg),
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                                return;
                                            }

                                            // Process does the network binding and stores its
                                            // result, callback reads it back by the same key, and
                                            // the exception handler shows a network-failure toast.
                                            // All three are registered before start().
                                            Asynchronous asynchronous = new Asynchronous(
                                                    context);
                                            asynchronous
                                                    .setLoadingMsg("绑定中,请稍等...");
                                            asynchronous.asyncProcess(new AsyncProcess() {
                                                @Override
                                                public int process(
                                                        Context c,
                                                        Map<String, Object> inputparameter) {
                                                    UserService userService = UserService
                                                            .getInstance();

                                                    userService
                                                            .getShareObject(1);
                                                    // Binds type 1 with the label string, the entered
                                                    // credentials and this activity as context; the last
                                                    // three arguments are passed as null.
                                                    UserResult userResult = userService
                                                            .binding(
                                                                    1,
                                                                    "新浪微博",
                                                                    shareusername,
                                                                    sharepassword,
                                                                    UserForVideoActivity.this.context,
                                                                    null, null, null);
                                                    // The key "UserResult" must match the get in the
                                                    // callback, or the callback receives null.
                                                    this.setCallbackParameter(
                                                            "UserResult",
                                                            userResult);

                                                    return 0;
                                                }
                                            });
                                            asynchronous.asyncCallback(new AsyncCallback() {
                                                @Override
                                                public void callback(
                                                        Context c,
                                                        Map<String, Object> outputparameter,
                                                        Message m) {
                                                    UserService userService = UserService
                                                            .getInstance();
                                                    UserResult userResult = (UserResult) outputparameter
                                                            .get("UserResult");

                                                    // Result codes: 1 means success, shown with a toast
                                                    // before a new copy of this activity is started on
                                                    // top of the current one so the labels reflect the
                                                    // new binding; 4 means the entered account is
                                                    // already bound to someone else; 2 means this user
                                                    // already has this share bound; any other code shows
                                                    // a generic failure.
                                                    if (userResult
                                                            .getResultcode() == 1) {
                                                        Toast.makeText(
                                                                UserForVideoActivity.this.context,
                                                                "绑定成功!",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                        Intent intent = new Intent();
                                                        intent.setClass(
                                                                UserForVideoActivity.this.context,
                                                                UserForVideoActivity.class);
                                                        startActivity(intent);
                                                    } else if (userResult
                                                            .getResultcode() == 4) {
                                                        Toast.makeText(
                                                                UserForVideoActivity.this.context,
                                                                "您绑定的"
                                                                        + userService
                                                                                .getShareName(1)
                                                                        + "用户已经被绑定过,绑定失败 !",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    } else if (userResult
                                                            .getResultcode() == 2) {
                                                        Toast.makeText(
                                                                UserForVideoActivity.this.context,
                                                                "您已经绑定过该分享,绑定失败",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    } else {
                                                        Toast.makeText(
                                                                UserForVideoActivity.this.context,
                                                                "绑定失败",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }
                                            });
                                            asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
	                                            @Override
	                                            public void handle(Context c, Exception e, Message m) {
	                                                // Uses the context passed to the handler rather than
	                                                // the activity alias.
	                                                Toast.makeText(c, "网络问题,绑定失败", Toast.LENGTH_SHORT).show();
	                                            }
	                                        });
                                            asynchronous.start();
                                        }
                                    })
                            .setNegativeButton(R.string.str_cancel,
                                    new DialogInterface.OnClickListener() {
                                        // Cancel has no action of its own; the dialog simply
                                        // closes.
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                        }
                                    }).create();
                    dialog.show();
                }
            }});
        // Uses the stored share object for type 1. If one exists, it follows through
        // createFriendship with that object's stored credentials and type, then toasts the share
        // name; if it is null, the registration WebView dialog is shown instead.
        sina_createfriends_reg_btn.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                UserService userService = UserService.getInstance();
                ShareObject aShareObject = userService.getShareObject(1);
                if (aShareObject != null) {
                    userService.createFriendship(aShareObject.getShareusername(),
                            aShareObject.getSharepassword(),
                            aShareObject.getSharetype(), context);
                    Toast.makeText(
                            UserForVideoActivity.this.context,
                            "您关注了快手" + aShareObject.getSharename(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(DIALOG_SHARE_REG);
                }
            }
        });
        
        // Binding type 2 does not ask for credentials here. It starts WeiboWebViewActivity with
        // the action "UserBindShare" and this class's full name as the "callbackActivity" extra.
        qq_bind_cancel_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View arg0) {
                UserService userService = UserService.getInstance();
                if (userService.isHasThisShare(2, context)) {
                    unbind(2, R.id.qq_bind_cancel_btn, R.id.qq_createfriends_reg_btn);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(context, WeiboWebViewActivity.class);
                    intent.putExtra("action", "UserBindShare");
                    intent.putExtra("callbackActivity", "com.allavel.user.UserForVideoActivity");
                    startActivity(intent);
                }
            }});
        // Unlike type 1, following type 2 is tied to the bound check, and an unbound click does
        // nothing. There is no fallback to a registration dialog.
        qq_createfriends_reg_btn.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                UserService userService = UserService.getInstance();
                if (userService.isHasThisShare(2, context)) {
	                ShareObject aShareObject = userService.getShareObject(2);
	                userService.createFriendship(aShareObject.getShareusername(),
	                        aShareObject.getSharepassword(),
	                        aShareObject.getSharetype(), context);
	            }
            }
        });
    }
    
    /**
     * Unbinds sharetype using the credentials stored in its share object. On result code 1 the two
     * buttons with ids btnid1 and btnid2 are reset to the unbound labels in place, without
     * restarting the activity; any other code toasts a failure. For example, unbind(2, ...) turns
     * the type-2 buttons into "我要绑定" plus the name and "注册" plus the name plus "用户".
     */
    private void unbind(final int sharetype, final int btnid1, final int btnid2) {
        Asynchronous asynchronous = new Asynchronous(UserForVideoActivity.this.context);
        asynchronous.setLoadingMsg("取消绑定中,请稍等...");
        asynchronous.asyncProcess(new AsyncProcess() {
            @Override
            public int process(
                    Context c,
                    Map<String, Object> inputparameter) {
                UserService userService = UserService
                        .getInstance();

                // The stored username, password and type of the share object are passed to
                // unbinding, so the object must exist when this runs.
                ShareObject aShareObject = userService.getShareObject(sharetype);
                UserResult userResult = userService
                        .unbinding(aShareObject.getShareusername(), 
                        		aShareObject.getSharepassword(), aShareObject.getSharetype(), context);
                this.setCallbackParameter("UserResult", userResult);

                return 0;
            }
        });
        asynchronous.asyncCallback(new AsyncCallback() {
            @Override
            public void callback(Context c, Map<String, Object> outputparameter,
                    Message m) {
                UserResult userResult = (UserResult) outputparameter.get("UserResult");
                if (userResult.getResultcode() == 1) {
                	UserService userService = UserService.getInstance();
                    String shareName = userService.getShareName(sharetype);
                    // The buttons are looked up by id inside the callback rather than captured,
                    // which is why the caller passes the ids in.
                    Button bind_cancel_btn = (Button) findViewById(btnid1);
                    Button createfriends_reg_btn = (Button) findViewById(btnid2);
	                bind_cancel_btn.setText("我要绑定" + shareName);    
	                createfriends_reg_btn.setText("注册" + shareName + "用户");
                    Toast.makeText(c, "取消绑定成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(c, "取消绑定失败", Toast.LENGTH_SHORT).show();
                }
            }

        });
        // A thrown exception in process skips the label reset and shows only the network-failure
        // toast.
        asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
            @Override
            public void handle(Context c, Exception e, Message m) {
                Toast.makeText(c, "网络问题,取消绑定失败", Toast.LENGTH_SHORT).show();
            }
        });
        asynchronous.start();
    }

    /**
     * Builds only DIALOG_SHARE_REG; any other id returns null. Because the dialog is managed and
     * cached, the WebView below is created and loaded once per activity instance, not on every
     * showDialog call.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        LayoutInflater factory;

        switch (id) {
        case DIALOG_SHARE_REG:
            factory = LayoutInflater.from(this);
            final View textEntryView2 = factory
                    .inflate(R.layout.sharereg, null);
            // The registration page URL comes from BaseInterfaceConstants and is logged before
            // loading.
            String url = BaseInterfaceConstants.SINA_REG_URL;
            Log.v(TAG, url);
            WebView wv = (WebView) textEntryView2
                    .findViewById(R.id.sinaWeibo);
            // Default zoom is set only when the SDK version string is non-null and its converted
            // value is at least 8; otherwise the WebView keeps its default zoom.
            if (android.os.Build.VERSION.SDK != null
                    && ConvertUtil.NVL(android.os.Build.VERSION.SDK, 0) >= 8) {
                wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            }
            wv.requestFocusFromTouch();
            wv.getSettings().setJavaScriptEnabled(true);

            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.v(TAG, "url " + url);
                    if (url.startsWith("sms:")) {
                        // replaceAll removes every occurrence of "sms:", not just the leading one.
                        String s = url.replaceAll("sms:", "");
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.parse("sms://" + s));
                        sendIntent.putExtra("sms_body", "");
                        startActivity(sendIntent);
                        

                    }

                    return true;
                }
            });

            wv.loadUrl(url);

            // The dialog has only an OK button, which just closes it.
            dialog = new AlertDialog.Builder(UserForVideoActivity.this)
                    .setView(textEntryView2)
                    .setPositiveButton(R.string.str_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                }
                            }).create();

            break;
           
        default:
            break;
        }
        return dialog;
    }
}
