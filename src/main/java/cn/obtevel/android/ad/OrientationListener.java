/*
 * Forwards each orientation reading to the bridge's page as JSON under the key orientationListener
 * with sensor type 3; accuracy changes are ignored, and any exception, such as a JSON error, is
 * dropped silently.
 */
package cn.obtevel.android.ad;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class OrientationListener
  implements SensorEventListener
{
  private AdJsBridge bridge;
  
  OrientationListener(AdJsBridge bridge)
  {
    this.bridge = bridge;
  }
  
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
  
  public final void onSensorChanged(SensorEvent event)
  {
    try
    {
      AdJsBridge.dispatchSensorEvent(this.bridge, 3, AdJsBridge.toSensorJson(this.bridge, "orientationListener", event.values));
      return;
    }
    catch (Exception e) {}
  }
}
