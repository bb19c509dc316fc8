/*
 * Shows the icon and name of an app passed in the launching Intent, and offers a connectivity
 * check against nine endpoints. The check button inflates a dialog with a label, spinner and
 * status text for each endpoint, then starts ConnectionThread, which probes the strurl entries in
 * order on a background thread. Each result is posted to myViewUpdateHandler with a what code
 * equal to the entry's index plus one. The handler runs on the main thread and swaps that row's
 * spinner for the status text, so the MSG_ constants, the strurl order and the view fields must
 * stay aligned.
 */
package com.allavel.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.StringUtil;
import com.allavel.ksfamily.KSApp;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class KSHelpActivity extends Activity {
	private String TAG = "KSHelpActivity";
	private Context _context = null;
	
	/**
	 * MSG_LIST drives the app header. Codes 1 to 9 equal the strurl index plus one, and
	 * ConnectionThread relies on that, so renumbering or reordering breaks the row mapping.
	 */
	private final int MSG_LIST = 0;
	private final int MSG_SERVICEFIG = 1;
	private final int MSG_URL = 2;
	private final int MSG_PREFIG = 3;
	private final int MSG_SERVICE = 4;
	private final int MSG_SERVICE1 = 5;
	private final int MSG_SERVICE2 = 6;
	private final int MSG_SERVICE3 = 7;
	private final int MSG_SERVICE4 = 8;
	private final int MSG_SERVICE5 = 9;
 	
	private KSApp ksAppInfo = null;
	private AsyncImageLoader asyncImageLoader = null;
	
	/**
	 * Holds this app's package name, filled in on each detection click and substituted into the
	 * second URL.
	 */
	private String countName = null;
	private AlertDialog.Builder dialog = null;
	
	private TextView text_serviceconfig = null, state_serviceconfig = null;
	private ProgressBar bar_serviceconfig = null;
	
	private TextView text_url = null, state_url = null;
	private ProgressBar bar_url = null;
	
	private TextView text_singleassetserviceprefix = null, state_singleassetserviceprefix = null;
	private ProgressBar bar_singleassetserviceprefix = null;
	
	private TextView text_service = null, state_service = null;
	private ProgressBar bar_service = null;

	private TextView text_service1 = null, state_service1 = null;
	private ProgressBar bar_service1 = null;
	
	private TextView text_service2 = null, state_service2 = null;
	private ProgressBar bar_service2 = null;
	
	private TextView text_service3 = null, state_service3 = null;
	private ProgressBar bar_service3 = null;

	private TextView text_service4 = null, state_service4 = null;
	private ProgressBar bar_service4 = null;
	
	private TextView text_service5 = null, state_service5 = null;
	private ProgressBar bar_service5 = null;
	
	/**
	 * Replaced by every InitView call; the row fields below all point into the most recently
	 * inflated copy.
	 */
	private View layoutview = null;
	/**
	 * Order must match MSG_SERVICEFIG through MSG_SERVICE5. Entry 1 holds a {packageName}
	 * placeholder that is filled in on the first detection click.
	 */
	public String[] strurl = {BaseInterfaceConstants.SERVICECONFIGURL,
			BaseInterfaceConstants.COUNTURL,
			BaseInterfaceConstants.SINGLEASSETSERVICEPREFIX,
			"http://service.video-portal.example/test.jsp", 
			"http://service1.video-portal.example/test.jsp",
			"http://service2.video-portal.example/test.jsp",
			"http://service3.video-portal.example/test.jsp",
			"http://service4.video-portal.example/test.jsp", 
			"http://service5.video-portal.example/test.jsp"
			};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kshelp_activity);
		_context = this;
		asyncImageLoader = AsyncImageLoader.instance();
		// Without this extra the header is never populated, but the detection button still works.
		ksAppInfo =  (KSApp)getIntent().getSerializableExtra("ksAppInfo");
		if(ksAppInfo!=null){
			// The header goes through the handler, so it is applied on a later pass of the main
			// loop rather than inside onCreate.
			Message m = Message.obtain(myViewUpdateHandler);
			m.what = MSG_LIST;
			m.obj = ksAppInfo;
			m.sendToTarget();
		}
			
		Button back_button = (Button)findViewById(R.id.logout_back_button);
		if(back_button!=null){
			back_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}	
		
		Button detection_button = (Button) findViewById(R.id.ksapp_detectione_btn);
		if(detection_button!=null){
			detection_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Must run before the setText calls below, because the row fields stay null
					// until a layout is inflated; each click inflates a fresh dialog layout.
					InitView();		
					dialog = new AlertDialog.Builder(_context);
					dialog.setTitle(R.string.detection_btn);
					try {
						// countName becomes this app's own package name; if the lookup throws, it
						// keeps its previous value, which is null on the first click.
						countName = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).packageName;
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Rewrites the shared array, so after the first click the placeholder is gone
					// and later clicks leave strurl[1] unchanged.
					strurl[1] = StringUtil.replace(strurl[1], "{packageName}", countName);
					text_serviceconfig.setText("页面服务器");
					text_url.setText("官网服务器");
					text_singleassetserviceprefix.setText("搜索服务器");
					text_service.setText("service");
					text_service1.setText("service1");
					text_service2.setText("service2");
					text_service3.setText("service3");
					text_service4.setText("service4");
					text_service5.setText("service5");				
					dialog.setView(layoutview);
					dialog.setNegativeButton(getString(R.string.str_cancel), null);
					dialog.show();
					// Probes run off the main thread; their results come back only as messages to
					// myViewUpdateHandler.
					new Thread(new ConnectionThread()).start();
				}
			});
		}
	}
	
	private void InitView(){
		LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		layoutview = inflate.inflate(R.layout.kshelp_activity_dialog, (ViewGroup)findViewById(R.id.kshelp_activity_dialog)); 			
		text_serviceconfig = (TextView)layoutview.findViewById(R.id.text_serviceconfig);
		state_serviceconfig = (TextView)layoutview.findViewById(R.id.state_serviceconfig);
		bar_serviceconfig = (ProgressBar)layoutview.findViewById(R.id.bar_serviceconfig);		

		text_url = (TextView)layoutview.findViewById(R.id.text_url);
		state_url = (TextView)layoutview.findViewById(R.id.state_url);
		bar_url = (ProgressBar)layoutview.findViewById(R.id.bar_url);
		
		text_singleassetserviceprefix = (TextView)layoutview.findViewById(R.id.text_singleassetserviceprefix);
		state_singleassetserviceprefix = (TextView)layoutview.findViewById(R.id.state_singleassetserviceprefix);
		bar_singleassetserviceprefix = (ProgressBar)layoutview.findViewById(R.id.bar_singleassetserviceprefix);
		
		text_service = (TextView)layoutview.findViewById(R.id.text_service);
		state_service = (TextView)layoutview.findViewById(R.id.state_service);
		bar_service = (ProgressBar)layoutview.findViewById(R.id.bar_service);
	
		text_service1 = (TextView)layoutview.findViewById(R.id.text_service1);
		state_service1 = (TextView)layoutview.findViewById(R.id.state_service1);
		bar_service1 = (ProgressBar)layoutview.findViewById(R.id.bar_service1);
		
		text_service2 = (TextView)layoutview.findViewById(R.id.text_service2);
		state_service2 = (TextView)layoutview.findViewById(R.id.state_service2);
		bar_service2 = (ProgressBar)layoutview.findViewById(R.id.bar_service2);
		
		text_service3 = (TextView)layoutview.findViewById(R.id.text_service3);
		state_service3 = (TextView)layoutview.findViewById(R.id.state_service3);
		bar_service3 = (ProgressBar)layoutview.findViewById(R.id.bar_service3);	
		
		text_service4 = (TextView)layoutview.findViewById(R.id.text_service4);
		state_service4 = (TextView)layoutview.findViewById(R.id.state_service4);
		bar_service4= (ProgressBar)layoutview.findViewById(R.id.bar_service4);	
		
		text_service5 = (TextView)layoutview.findViewById(R.id.text_service5);
		state_service5 = (TextView)layoutview.findViewById(R.id.state_service5);
		bar_service5 = (ProgressBar)layoutview.findViewById(R.id.bar_service5);	
	}
	
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * it is bound to the main Looper and may touch views. Messages from ConnectionThread are
	 * handled here.
	 */
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LIST:
				KSApp currKSApp = (KSApp) msg.obj;
				if (currKSApp != null) {			
					ImageView imageView = (ImageView)findViewById(R.id.ksapp_icon);
					if (imageView != null) {
						imageView.setImageResource(ksAppInfo.getAppicon());
					}
					TextView ksappnameTT = (TextView) findViewById(R.id.ksapp_name);
					if (ksappnameTT != null) {
						ksappnameTT.setText(currKSApp.getAppname());
					}						
				} 
				break;
			case MSG_SERVICEFIG:
				// Each row case does the same three steps: set the result text, hide the row's
				// spinner, then reveal the status view. Only the target fields differ.
				state_serviceconfig.setText(String.valueOf(msg.obj));
				// Hide the spinner and show the result text.
				bar_serviceconfig.setVisibility(View.GONE);
				state_serviceconfig.setVisibility(View.VISIBLE);
				break;
			case MSG_URL:
				state_url.setText(String.valueOf(msg.obj));
				bar_url.setVisibility(View.GONE);
				state_url.setVisibility(View.VISIBLE);
				break;
			case MSG_PREFIG:
				state_singleassetserviceprefix.setText(String.valueOf(msg.obj));
				bar_singleassetserviceprefix.setVisibility(View.GONE);
				state_singleassetserviceprefix.setVisibility(View.VISIBLE);
				break;				
			case MSG_SERVICE:
				state_service.setText(String.valueOf(msg.obj));
				bar_service.setVisibility(View.GONE);
				state_service.setVisibility(View.VISIBLE);
				break;
			case MSG_SERVICE1:
				state_service1.setText(String.valueOf(msg.obj));
				bar_service1.setVisibility(View.GONE);
				state_service1.setVisibility(View.VISIBLE);
				break;
			case MSG_SERVICE2:
				state_service2.setText(String.valueOf(msg.obj));
				bar_service2.setVisibility(View.GONE);
				state_service2.setVisibility(View.VISIBLE);
				break;
			case MSG_SERVICE3:
				state_service3.setText(String.valueOf(msg.obj));
				bar_service3.setVisibility(View.GONE);
				state_service3.setVisibility(View.VISIBLE);
				break;
				case MSG_SERVICE4:
					state_service4.setText(String.valueOf(msg.obj));
					bar_service4.setVisibility(View.GONE);
					state_service4.setVisibility(View.VISIBLE);
					break;
					case MSG_SERVICE5:
						state_service5.setText(String.valueOf(msg.obj));
						bar_service5.setVisibility(View.GONE);
						state_service5.setVisibility(View.VISIBLE);
						break;
			}
			super.handleMessage(msg);
		}
	};

	// 0: connection failed, 1: HTTP 200, 2: any other response code
	public static int getHttpUrlConnection(String url) {
		// Static and free of UI state, so the worker thread calls it directly. Connect and read
		// each time out after 15 s, so one unreachable URL can hold the loop for about 15 s on
		// connect plus 15 s on read.
		URL httpUrl = null;
		int state = 0;
		try {
			httpUrl = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) httpUrl.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.connect();
			// getResponseCode sends the request and reads the status line, so the read timeout
			// applies here.
			if (connection.getResponseCode() == 200) {
				state = 1;
			} else {
				state = 2;
			}
			connection.disconnect();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}

	/**
	 * Carries its own index counter, so each new thread numbers its messages from 1 again.
	 */
	class ConnectionThread extends Thread {
		private int index = 0;
		private String result;
		public ConnectionThread() {
		}

		public void run() {
			// Probes run one after another, so a slow endpoint delays the status of every row
			// after it.
			for (int i = 0; i < strurl.length; i++) {
				int connstate = getHttpUrlConnection(strurl[i]);
				// Maps probe codes 0, 1 and 2 to the connectfailure, connectsuccess and
				// connecttimeout strings.
				switch (connstate) {
				case 0:
					result = getString(R.string.connectfailure);
					break;
				case 1:
					result = getString(R.string.connectsuccess);
					break;
				case 2:
					result = getString(R.string.connecttimeout);
					break;
				}
				Message message = Message.obtain(myViewUpdateHandler);
				// Pre-increment gives 1 for strurl[0]; for example, i = 2 yields what = 3, which
				// is MSG_PREFIG and updates the search-server row.
				message.what = ++index;
				message.obj = result;
				message.sendToTarget();
			}
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        // Calls the wrapper with this activity on every resume, matching the call in onPause.
        MobclickAgentWrapper.onResume(this);
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with onResume so the wrapper sees each pause.
		MobclickAgentWrapper.onPause(this);
	}
	
}
