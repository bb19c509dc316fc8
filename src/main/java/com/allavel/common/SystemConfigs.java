package com.allavel.common;

import android.app.Application;

import com.allavel.R;

/**
 * The configuration read from the server once per process: the site list (R.string.siteConfigUrl).
 */
public class SystemConfigs {

	private static SystemConfigs instance;
	private SiteConfigs siteConfigs;

	public static synchronized SystemConfigs instance(Application app) {
		// A failed load leaves siteConfigs null, so the next call tries again.
		if (instance == null || instance.siteConfigs == null) {
			SystemConfigs configs = new SystemConfigs();
			try {
				// Other callers wait on the class lock while this request runs.
				configs.siteConfigs = new SiteConfigs(KSHttpClient.getStringFromGet(app.getString(R.string.siteConfigUrl)));
			} catch (Exception e) {
				Log.e("SystemConfigs", "site configs not loaded", e);
			}
			instance = configs;
		}
		return instance;
	}

	/** The site list, or null when it could not be loaded. */
	public SiteConfigs getSiteConfigs() {
		return siteConfigs;
	}
}
