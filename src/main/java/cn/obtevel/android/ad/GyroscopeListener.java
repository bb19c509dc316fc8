/*
 * Forwards each gyroscope reading to the AdJsBridge as JSON built by sensorJson, dispatched with
 * the value 4. Accuracy changes are ignored, and any exception from building or dispatching is
 * swallowed.
 */
package cn.obtevel.android.ad;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import org.json.JSONObject;

final class GyroscopeListener implements SensorEventListener {

	private AdJsBridge adJsBridge;

	GyroscopeListener(AdJsBridge adJsBridge) {
		this.adJsBridge = adJsBridge;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		try {
			JSONObject json = AdJsBridge.sensorJson(adJsBridge,
					"gyroscopeListener", event.values);
			AdJsBridge.dispatchSensorEvent(adJsBridge, 4,
					json);

		} catch (Exception e) {

		}
	}
}
