/*
 * Shows the stored machine code in an editable field next to the text that
 * StringUtil.genMachineCode derives from it. On OK it stores the trimmed entry under the same
 * preference key that PreferenceSetting.getCloudshareMachinecode reads. The activity reports
 * RESULT_OK only when the entry differs from the stored code; otherwise it closes with no result
 * set.
 */
package com.allavel.CloudShare;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allavel.R;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StringUtil;

/**
 * The machine code of the TV that pushed videos go to: shown, changed, and RESULT_OK when it changed.
 */
public class CloudShareManagerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudshare_manager_activity);
		final String current = PreferenceSetting.getCloudshareMachinecode(getApplication());
		final EditText code = (EditText) findViewById(R.id.machinecode);
		code.setText(current);
		((TextView) findViewById(R.id.machineinfo)).setText(StringUtil.genMachineCode(current));
		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String changed = code.getText().toString().trim();
				// The entry is compared after trimming, so adding only spaces around the old code
				// counts as no change.
				if (!changed.equals(current)) {
					PreferenceSetting.setPreferenceManagerValue(CloudShareManagerActivity.this,
							getString(R.string.setting_cloudshare_machinecode_key), changed);
					setResult(RESULT_OK);
				}
				finish();
			}
		});
	}
}
