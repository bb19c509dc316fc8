package com.allavel.common;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The media-URL services that the user can choose between, read from SERVICECONFIGURL:
 * {@code [{"name":"...","entrance":"http://host:port"}, ...]}.
 */
public class ServiceConfig {

	/** The service that OBTAINVIDEOSERVICEPREFIX names; a chosen entrance takes its place. */
	public static String defaultServiceEntrance = BaseInterfaceConstants.SERVER;

	public static class ServiceEntrance {
		private final String name;
		private final String entrance;

		ServiceEntrance(String name, String entrance) {
			this.name = name;
			this.entrance = entrance;
		}

		public String getName() {
			return name;
		}

		public String getEntrance() {
			return entrance;
		}
	}

	private static ServiceConfig instance;
	private List<ServiceEntrance> serviceList;

	/** Reads the list once per process; when it cannot be read, the default service alone. */
	public static synchronized ServiceConfig instance(Application app) {
		if (instance == null) {
			ServiceConfig config = new ServiceConfig();
			config.serviceList = new ArrayList<ServiceEntrance>();
			try {
				JSONArray list = new JSONArray(KSHttpClient.getStringFromGet(BaseInterfaceConstants.SERVICECONFIGURL));
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					// Both name and entrance are required; a missing one ends the reading.
					config.serviceList.add(new ServiceEntrance(o.getString("name"), o.getString("entrance")));
				}
			} catch (Exception e) {
				// Entries read before an error are kept, and the default is added after them. The
				// default's name is its address.
				config.serviceList.add(new ServiceEntrance(defaultServiceEntrance, defaultServiceEntrance));
			}
			// Even the fallback list stays for the whole process; the server is not asked again.
			instance = config;
		}
		return instance;
	}

	public List<ServiceEntrance> getServiceList() {
		return serviceList;
	}
}
