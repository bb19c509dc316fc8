/*
 * Singleton that decides whether user credentials come from a UserAccountInterface implementation
 * or from the "KuaiShouUserService" shared preferences. init must run first: it keeps the first
 * context it gets, reads the isNeedUserAccount string resource, and creates UserAccountImpl only
 * when android.accounts.AccountManager can be loaded. Each public method delegates to the
 * implementation only when sdk is above 4, the implementation exists and the flag is true;
 * otherwise it falls back to preferences or a fixed result.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.allavel.R;

public class UserAccountHelper {

	/**
	 * Preferences file holding the "username", "password" and "usersharetype" keys read by
	 * getAccount.
	 */
	public static final String PROKEY="KuaiShouUserService";
	
	//单例模式
	private static UserAccountHelper ourInstance = new UserAccountHelper();
	//当前上下文
	private Context context ;
	//userAccountInterface 替换 接口
	private UserAccountInterface userAccountInterface;
	/**
	 * Set by init to 5 when the AccountManager class loads, otherwise 4; it is already 5 before
	 * init runs.
	 */
	int sdk = 5;
	//配置 文件是 需要 调用 AccountManager
	private boolean isneedUserAccount =true;
	public static UserAccountHelper getInstance() {
		return ourInstance;
	}
	
	private UserAccountHelper() {
	}
	
    public void init(Context context){
    	// Only the first context is kept; later calls reuse it for the resource lookup.
    	if(this.context==null)this.context=context;
    	String str_isneedUserAccount = this.context.getString(R.string.isNeedUserAccount);
    	// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
    	// resource text disables delegation.
    	isneedUserAccount=Boolean.parseBoolean(str_isneedUserAccount);
		try {  
		    Class c = Class.forName("android.accounts.AccountManager");  
		    if (c != null) {  
		        sdk = 5;  
		    } else {  
		        sdk = 4;  
		    }  
		} catch (ClassNotFoundException e) {  
		    e.printStackTrace();  
		    sdk = 4;  
		} 
		if(sdk>4){
			load();
		}
    }
    
	private void load(){
    	if(userAccountInterface==null){
        	userAccountInterface = new UserAccountImpl();
        }
    }
	
	public UserInfo getAccount(Context context){
		UserInfo ui = null;
		if(sdk>4 && userAccountInterface!=null && isneedUserAccount){
			UserInfo userInfo =userAccountInterface.getAccount(context);
			// An account that is not an auth account is ignored; preferences are used instead, and
			// the result is marked non-auth. Blank username or password gives null.
			if(userInfo!=null && userInfo.isAuthAccount()){
				ui = userInfo;
			}else{
				SharedPreferences settings = context.getSharedPreferences(PROKEY, 0);
				String username = settings.getString("username", "");
				String password = settings.getString("password", "");
				String usersharetype = settings.getString("usersharetype", "0");
			
				if(username!=null && username.trim().length()>0 &&( password !=null && password.trim().length()>0)){
					ui = new UserInfo();
					ui.setUsername(username);
					ui.setShareType(usersharetype);
					ui.setPassword(password);
					ui.setAuthAccount(false);
				}
			}
		}else {
			// This fallback leaves the auth flag unset on the returned UserInfo.
			SharedPreferences settings = context.getSharedPreferences(PROKEY, 0);
			String username = settings.getString("username", "");
			String password = settings.getString("password", "");
			String usersharetype = settings.getString("usersharetype", "0");
			if(username!=null && username.trim().length()>0 &&( password !=null && password.trim().length()>0)){
				 ui = new UserInfo();
				ui.setUsername(username);
				ui.setShareType(usersharetype);
				ui.setPassword(password);
			}
		}
		return ui;
	}
	
	public boolean addAccount(String username,String password,int shareType,Context context){
		if(sdk>4 && userAccountInterface!=null && isneedUserAccount){
			return userAccountInterface.addAccount(username, password, shareType, context);
		}else if(userAccountInterface==null || sdk<=4){
			return true;
		}
		return false;
	}
	
	public boolean removeAccount(Context context){
		if(sdk>4 && userAccountInterface!=null && isneedUserAccount){
			return userAccountInterface.removeAccount(context);
		}
		return false;
	}
	
	public IBinder getIBinder(Service service,Intent intent){
		if(sdk>4 && userAccountInterface!=null && isneedUserAccount){
			return userAccountInterface.getIBinder(service, intent);
		}
		return null;
	}
}
