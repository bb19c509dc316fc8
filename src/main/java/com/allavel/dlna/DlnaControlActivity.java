/*
 * Android activity that turns the video URLs in its starting intent into a playlist and sends that
 * list to a DLNA renderer on the local network. It binds to KsUpnpService; once connected, it
 * fills deviceListAdapter with registered remote devices that offer an AVTransport service with
 * actions, then attaches RendererRegistryListener so the list follows devices as they appear and
 * vanish. The share button on DlnaMediaController starts a fresh search and opens a picker over
 * the same adapter. Picking a renderer calls setRendererDevice and then dlnaPlay, while the
 * optional header row enqueues instead. Adapter changes from registry callbacks are posted with
 * runOnUiThread.
 */
package com.allavel.dlna;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

/**
 * Intent with optional extras: "urls", "titles", "referer", "referers", "assetName" and "valid"
 * 
 */
public class DlnaControlActivity extends Activity {
	private String TAG = "DlnaControlActivity";
	private DlnaMediaController controllerView = null;
	private Dialog rendererPickDialog = null; 
	/**
	 * Set from the "assetName" extra; when present it replaces per-item titles and becomes the
	 * header title for multi-item playlists.
	 */
	String toShareAssetName = null;
	public LinkedList<VideoInfo> playList = new LinkedList<VideoInfo>();
	/**
	 * Display names parallel to playList, filled by handleIntent or, when the intent gave no URLs,
	 * from the service's current playlist on connect.
	 */
	CharSequence[] names = null;
	/**
	 * Read from the "valid" extra, -1 when absent; here it is only logged.
	 */
	private int valid = -1;
	/**
	 * Gates the enqueue header row in the renderer picker.
	 */
	private boolean enqueueEnabled = false;
	/**
	 * Set as soon as binding is requested, before the connection arrives, so doUnbindService
	 * releases the binding once.
	 */
	private boolean dlnaIsBound = false;

	/**
	 * 侦听网络上设备的添加和移除，更新deviceListAdapter
	 */
	private RendererRegistryListener registryListener = new RendererRegistryListener();
	/**
	 * upnpService提供了获得当前网络上发现的upnp设备以及控制这些设备的方法
	 * 比如：
	 *  getControlPoint()获得控制点
	 *  getRegistry()包含当前网络上所有本地和远程的device和service的信息
	 */
	private AndroidUpnpService upnpService = null;
	/**
	 * The same binder as upnpService, reached through KsUpnpBinder; holds the current renderer and
	 * playlist and runs play and enqueue. Null before connection and after disconnect.
	 */
	private KsUpnpService ksUpnpService = null;

	private ArrayAdapter<DeviceDisplay> deviceListAdapter;
	/**
	 * Orders entries by their shown label, e.g. "Bedroom TV" before "Living Room".
	 */
	static final Comparator<DeviceDisplay> DISPLAY_COMPARATOR =
			new Comparator<DeviceDisplay>() {
			@Override
		public int compare(DeviceDisplay lhs, DeviceDisplay rhs) {
			return lhs.toString().compareTo(rhs.toString());
		}
	};
	/**
	 * Equality and hash delegate to the wrapped device, so getPosition and remove can find a
	 * device's entry through a freshly built wrapper; toString gives the label the list row shows.
	 */
	protected class DeviceDisplay {
		Device device;

		public DeviceDisplay(Device device) {
			this.device = device;
		}

		public Device getDevice() {
			return device;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			DeviceDisplay that = (DeviceDisplay) o;
			return device.equals(that.device);
		}

		@Override
		public int hashCode() {
			return device.hashCode();
		}

		@Override
		public String toString() {
			// Friendly name when details and name exist, else the display string; e.g. a device
			// still loading shows as "Living Room *".
			String name =
					getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null
					? getDevice().getDetails().getFriendlyName()
							: getDevice().getDisplayString();
					// 显示设备名称，未完全加载的设备加上" *"
					if (!getDevice().isFullyHydrated())
						name = name + " *";
					return name;
		}
	}	
	/**
	 * 当前网络上有新设备或者移除设备交由本代码处理
	 */
	protected class RendererRegistryListener extends DefaultRegistryListener {	
		
		/**
		 * AVTransport is usable if the service is present and has actions
		 */
		boolean isAVTransportEnabled(RemoteDevice rd) {
			// True only when AVTransport version 1 exists and has at least one action, so
			// renderers without usable transport are never listed.
			if (rd != null && rd.findService(new UDAServiceType("AVTransport", 1)) != null) {
				Service avSvc = rd.findService(new UDAServiceType("AVTransport", 1));
				if (!avSvc.hasActions())
					return false;
				return true;
			}
			return false;
		}
		//Remote Device discovery has started.
		@Override
		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
			// deviceAdded's filter still decides here; a device whose transport is not usable yet
			// can be listed later, when remoteDeviceAdded calls deviceAdded again.
			deviceAdded(device);
		}
		//Remote device discovery has failed.
		@Override
		public void remoteDeviceDiscoveryFailed(Registry registry, final RemoteDevice device, final Exception ex) {
			// Drops any entry listed when discovery started.
			deviceRemoved(device);
		}
		
		//A remote device was added to the registry.
		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			deviceAdded(device);
		}
        //A remote device was removed from the registry.
		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			deviceRemoved(device);
		}
		//A local device was added to the registry.
		@Override
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			// Local devices go through the same path but are never listed, since only RemoteDevice
			// instances pass the check.
			deviceAdded(device);
		}
		//A local device was removed from the registry.
		@Override
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			deviceRemoved(device);
		}
		//网络上有新设备了，可用的设备加入deviceListAdapter
		public void deviceAdded(final Device device) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DeviceDisplay d = new DeviceDisplay(device);
					// Because equality is by device, a device reported by both discovery start and
					// addition is listed once.
					int position = deviceListAdapter.getPosition(d);
					if (position < 0) {
						// Only add devices with AVTransport
						//这里判断是不是可用的设备
						if (device instanceof RemoteDevice && isAVTransportEnabled((RemoteDevice)device)) {
						    deviceListAdapter.add(d);
						    updateDlnaStatus();
						}
					}
				}
			});
		}
		//移除设备事件处理
		public void deviceRemoved(final Device device) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Removing a device that was never listed leaves the list as it is, but the
					// status text is still refreshed.
					deviceListAdapter.remove(new DeviceDisplay(device));
					updateDlnaStatus();
				}
			});
		}
	}
	//绑定upnp服务
	private ServiceConnection serviceConnection = null;
	/**
	 * The connection object is created once and reused. startService runs before binding so the
	 * service keeps running apart from this binding.
	 */
	void bindService() {
		if (serviceConnection == null) {
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder service) {
					// The binder is used both as KsUpnpBinder and as AndroidUpnpService. The
					// controller is handed to the media control so the service can drive it.
					ksUpnpService = ((KsUpnpService.KsUpnpBinder) service).getService();
					ksUpnpService.getMediaControl().setDlnaMediaController(controllerView);
					upnpService = (AndroidUpnpService) service;
					// Clears entries from any earlier connection, then replays the registry's
					// known devices through the same filter as live callbacks.
					deviceListAdapter.clear();
					// Now add all devices to the list we already know about
					for (Device device : upnpService.getRegistry().getDevices()) {
						registryListener.deviceAdded(device);
					}
					// Getting ready for future device advertisements
					upnpService.getRegistry().addListener(registryListener);
					
					// A renderer already chosen in the service is shown at once, with the
					// controls.
					if (ksUpnpService.getCurrentRemoteDevice() != null) {
						updateDlnaStatus();
						if (controllerView != null)
						    controllerView.show();
					}
					
					// An empty playList means the intent had no URLs, so the service's current
					// playlist is adopted. Otherwise the intent brought new videos and
					// clickShareToTvButton is invoked on the controller.
					if (playList.size() == 0) {
						names = ksUpnpService.getCurrentPlaylistNames();
						LinkedList<VideoInfo> curList = ksUpnpService.getCurrentVideoList();
						for (int i=0; i<curList.size(); i++)
							playList.add(curList.get(i));
					} else {
						controllerView.clickShareToTvButton();
					}
				}
	
				@Override
				public void onServiceDisconnected(ComponentName className) {
					ksUpnpService.getMediaControl().setDlnaMediaController(null);
					ksUpnpService = null;
					upnpService = null;
				}
			};
		}

		// This will start the UPnP service if it wasn't already started
		startService(new Intent(this, KsUpnpService.class));				
		bindService(new Intent(this, KsUpnpService.class), this.serviceConnection,
				 Context.BIND_AUTO_CREATE);
		dlnaIsBound = true;
	}
	
	/**
	 * The listener is removed only if onServiceConnected already set upnpService; the binding
	 * is released whenever it was made.
	 */
	void doUnbindService() {
		if (dlnaIsBound) {
			// Detach the service connection.
			if (upnpService != null) {
				upnpService.getRegistry().removeListener(registryListener);
			}
			unbindService(this.serviceConnection);
			dlnaIsBound = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enqueue is on only when the resource string is exactly "true".
		enqueueEnabled = "true".equals(getString(R.string.dlna_enqueue_enabled));
		setContentView(R.layout.dlna_control_activity);
		// The adapter backs both the picker list and the device count in the status text;
		// notify-on-change lets an open picker grow as renderers answer.
		deviceListAdapter =
				new ArrayAdapter<DeviceDisplay>(this, android.R.layout.simple_list_item_1);
		deviceListAdapter.setNotifyOnChange(true);
		// Must run before the title logic, which reads playList.
		handleIntent(getIntent());
		TextView videoTitleView = (TextView) findViewById(R.id.video_title);
		if (videoTitleView != null) {
			if (playList != null && playList.size() > 0) {
				videoTitleView.setVisibility(View.VISIBLE);
				String title;
				// E.g. three items with assetName "Course" give "Course[共3节]"; without assetName
				// the first item's displayName is used.
				if (playList.size() > 1) {
					if (toShareAssetName != null)
						title = toShareAssetName;
					else
					    title = playList.getFirst().displayName;
					title += "[共" + playList.size() + "节]";
				} else
					title = playList.getFirst().displayName;
				videoTitleView.setText(title);
			} else {
				videoTitleView.setVisibility(View.GONE);
			}
		}
		
		shareToTvListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears known remote devices and searches again, so the picker list refills as
				// renderers answer; the button does nothing before the service is connected.
				if (ksUpnpService == null)
					return;
				searchNetwork();
				AlertDialog.Builder builder = new AlertDialog.Builder(DlnaControlActivity.this);
        		builder.setTitle("选择DLNA播放设备");
        		ListView modeList = new ListView(DlnaControlActivity.this);
        		// The enqueue header appears only when the service has an AVTransport service, a
        		// current item index of at least 0, and enqueue is enabled.
        		if (ksUpnpService.getCurrentAVTransportService() != null &&
        				ksUpnpService.getCurrentItemIndex() >= 0 && enqueueEnabled) {
    				TextView enqueueTextView = new TextView(DlnaControlActivity.this);
    				enqueueTextView.setText(R.string.dlna_enqueue_checkbox_string);
    				enqueueTextView.setTextSize(14);
            		modeList.addHeaderView(enqueueTextView);
        		}
        		
        		modeList.setDivider(new ColorDrawable(getResources()
						.getColor(android.R.color.white)));
        		modeList.setDividerHeight(2);
        		modeList.setAdapter(deviceListAdapter);
        		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			@Override
        			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        				// Header rows shift positions: with one header, position 0 enqueues and
        				// position 2 maps to adapter index 1.
        				int realPosition = position;
        				if (((ListView)parent).getHeaderViewsCount() > 0) {
        					if (position == 0) { 
        						dlnaEnqueue(playList);
        						rendererPickDialog.dismiss();
        						return;
        					}
        					realPosition -= ((ListView)parent).getHeaderViewsCount();
        				}
        				// The cast holds because deviceAdded lists only RemoteDevice instances.
        				setRendererDevice((RemoteDevice)
        						deviceListAdapter.getItem(realPosition).getDevice());
        				// With an empty playlist, picking a renderer only switches the device.
        				if (playList != null && playList.size() > 0)
        				    dlnaPlay(playList);
        				rendererPickDialog.dismiss();
        			}
        		});
				
				builder.setView(modeList);
				rendererPickDialog = builder.create();
				rendererPickDialog.show();
			}
		};
		controllerView = (DlnaMediaController) findViewById(R.id.video_control_view);
		if (controllerView != null)
			controllerView.setShareToTvListeners(shareToTvListener);
		
		bindService();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		updateDlnaStatus();
	}
	
	/**
	 * The status and controls refresh even when the service is not connected yet, in which case
	 * the device is not stored.
	 */
	public void setRendererDevice(RemoteDevice device) {
		if (ksUpnpService != null)
    		ksUpnpService.setRendererDevice(device);
		updateDlnaStatus();
		if (controllerView != null)
		    controllerView.show();
	}
	
	public void updateDlnaStatus() {
		// E.g. renderer "TV" with 3 listed devices shows "TV[共3个设备]"; no renderer gives "[共3个设备]";
		// an empty list shows "暂无" whatever the renderer.
		TextView rendererNameTextView = (TextView) findViewById(R.id.renderer_name);
		String currentDeviceName = "";
		if (ksUpnpService != null && ksUpnpService.getCurrentRemoteDevice() != null) {
			currentDeviceName = ksUpnpService.getCurrentRemoteDevice().getDisplayString();
		}
		
		if (deviceListAdapter.getCount() > 0)
		    rendererNameTextView.setText(currentDeviceName + "[共" + deviceListAdapter.getCount() + "个设备]");
		else
			rendererNameTextView.setText("暂无");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	// Unbind from the UPnP service when the activity is destroyed
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the controller before the binding, and with it the registry listener, is released.
		controllerView.hide();
		doUnbindService();
	}
	

	@Override
	protected void onNewIntent(Intent intent) {
		Log.v(TAG, "handling new intent");
		// setIntent makes getIntent return this latest intent; handleIntent then replaces the
		// playlist when URLs are given.
		setIntent(intent);
		handleIntent(intent);
	}
	
	/**
	 * Without URLs the current playList is left as it is. With assetName "A", two URLs get titles
	 * "A第1节" and "A第2节", and one URL gets "A". Otherwise a "titles" extra is used only if its size
	 * matches, else titles default to "第1节", "第2节" and so on.
	 */
	protected void handleIntent(Intent intent) {
		if (intent == null)
			return;
		ArrayList<String> urls = intent.getStringArrayListExtra("urls");
		if (urls == null || urls.size() == 0)
			return;
		String referer = intent.getStringExtra("referer");
		ArrayList<String> referers = intent.getStringArrayListExtra("referers");
	    ArrayList<String> titles = new ArrayList<String>();
	    toShareAssetName = intent.getStringExtra("assetName");
	    int i;
	    if (toShareAssetName != null && urls != null) {
	    	if (urls.size() > 1) {
	    		for (i=0; i<urls.size(); i++)
	    			titles.add(toShareAssetName + "第" + (i+1) + "节");
	    	} else {
	    		titles.add(toShareAssetName);
	    	}
	    } else {
		    ArrayList<String> titlesFromIntent = intent.getStringArrayListExtra("titles");
		    if (titlesFromIntent != null && titlesFromIntent.size() == urls.size()) {
		    	titles = titlesFromIntent;
		    } else if (urls.size() > 0) {
		    	for (i=0; i<urls.size(); i++)
		    		titles.add("第"+(i+1)+"节");
		    }
	    }
	    valid = intent.getIntExtra("valid", -1);
	    Log.v(TAG, "urls: " + urls);
	    Log.v(TAG, "referer: " + referer);
	    Log.v(TAG, "referers: " + referers);
	    Log.v(TAG, "titles: " + titles);
	    Log.v(TAG, "valid: " + valid);
	    intent.getData();
	        
	    playList.clear();
		if (urls != null && urls.size() > 0) {
			names = new CharSequence[urls.size()];
			for (i=0; i<urls.size(); i++) {
				String aReferer;
				// A per-item referer is used only when "referers" has one entry per URL; otherwise
				// every item shares "referer", which may be null.
				if (referers != null && referers.size() == urls.size())
					aReferer = referers.get(i);
				else
					aReferer = referer;
				VideoInfo videoInfo = new VideoInfo(titles.get(i), urls.get(i), aReferer);
				playList.add(videoInfo);
				names[i] = videoInfo.displayName;
			}
		}
	}
	
	public void dlnaPlay(LinkedList<VideoInfo> videoList) {
		Log.v(TAG, "dlnaPlay");
		// Nothing is sent unless at least one device is listed, the list is non-null and the
		// service is connected.
		if (deviceListAdapter.getCount() > 0 && videoList != null && ksUpnpService != null) {
		    ksUpnpService.dlnaPlay(videoList);
		}
	}
	
	public void dlnaEnqueue(LinkedList<VideoInfo> videoList) {
		Log.v(TAG, "dlnaEnqueue");
		// Same guards as dlnaPlay; the list goes to the service's enqueue instead of replacing
		// playback.
		if (deviceListAdapter.getCount() > 0 && videoList != null && ksUpnpService != null) {
		    ksUpnpService.dlnaEnqueue(videoList);
		}
	}
	
	public void dlnaEnqueueAndPlay(LinkedList<VideoInfo> videoList) { 
		Log.v(TAG, "dlnaEnqueueAndPlay");
		// Same guards again, for the service's combined enqueue and play.
		if (deviceListAdapter.getCount() > 0 && videoList != null && ksUpnpService != null) {
		    ksUpnpService.dlnaEnqueueAndPlay(videoList);
		}
	}
	
	/**
	 * Builds the same label as DeviceDisplay.toString, with " *" on devices not fully loaded.
	 */
	public String getDeviceInfo(Device device) {
		String name =
				device.getDetails() != null && device.getDetails().getFriendlyName() != null
						? device.getDetails().getFriendlyName()
						: device.getDisplayString();
		if (device.isFullyHydrated())
			return name;
        return name + " *";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	protected void searchNetwork() {
		if (upnpService != null) {
			// Clears remote devices from the registry, then sends a search so renderers that
			// answer are registered again.
			upnpService.getRegistry().removeAllRemoteDevices();
			upnpService.getControlPoint().search();
		}
	}
	
	/**
	 * Assigned in onCreate and handed to the controller's share button.
	 */
	View.OnClickListener shareToTvListener = null;
}
