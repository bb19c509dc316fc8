/*
 * Pushes native events into the ad web page by loading javascript: URLs that call page functions
 * for banner clicks, click cancellation, user confirmation and sensor readings. Sensor listeners
 * build JSON with toSensorJson and hand it to dispatchSensorEvent together with a numeric sensor
 * type.
 */
package cn.obtevel.android.ad;

import android.content.Context;
import android.hardware.SensorManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdJsBridge
{
  private Context context = null;
  private AdWebView webView = null;
  private SensorManager sensorManager = null;
  
  public AdJsBridge(Context context, AdWebView webView)
  {
    // the sensor listeners are created but never registered
    new SensorCallback(this);
    new GyroscopeListener(this);
    new OrientationListener(this);
    this.context = context;
    this.webView = webView;
    // "sensor" is the value of Context.SENSOR_SERVICE, so this yields the platform SensorManager.
    this.sensorManager = ((SensorManager)this.context.getSystemService("sensor"));
    this.sensorManager.getDefaultSensor(1);
    this.sensorManager.getDefaultSensor(4);
    this.sensorManager.getDefaultSensor(3);
  }
  
  /**
   * Returns an object keyed by name that holds x, y and z taken from values[0], values[1] and
   * values[2]; values must have at least three entries, and the jsBridge argument is not read.
   */
  protected static String toSensorJson(AdJsBridge jsBridge, String name, float[] values)
    throws JSONException
  {
    JSONObject sensorJson = new JSONObject();
    JSONObject sensorData = new JSONObject();
    sensorData.put("z", values[2]);
    sensorData.put("y", values[1]);
    sensorData.put("x", values[0]);
    sensorJson.put(name, sensorData);
    return sensorJson.toString();
  }
  
  /**
   * The JSON is placed inside single quotes as the second argument of onSensorEvent, after the
   * sensor type as an integer.
   */
  static void dispatchSensorEvent(AdJsBridge jsBridge, int sensorType, String json)
  {
    jsBridge.webView.loadUrl("javascript:" + String.format("onSensorEvent(%d, '%s')", sensorType, json));
  }
  
  public final void onBannerClickCanceled()
  {
    this.webView.loadUrl("javascript:onAdBannerClickCanceled()");
  }
  
  public final void onBannerClicked(int x, int y)
  {
    // Coordinates reach the page as quoted strings, not numbers, so the page receives e.g. '12'
    // and '40'.
    this.webView.loadUrl("javascript:" + String.format("onAdBannerClicked('%d', '%d')", x, y));
  }
  
  public final void onUserConfirmed()
  {
    this.webView.loadUrl("javascript:onAdUserConfirmed()");
  }
}
