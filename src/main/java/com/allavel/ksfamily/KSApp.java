/*
 * Plain serializable bean describing one app: its name, icon, package, partner, version number and
 * name, update notes and download URL. Only getters and setters are present, with no checks, so
 * any field stays null or zero until it is set.
 */
package com.allavel.ksfamily;

import java.io.Serializable;

/**
 * An app of the family: the installed one or the version the server offers.
 */
public class KSApp implements Serializable {

	/**
	 * Fixed serial id, so instances keep deserializing as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int appicon;
	private String appname;
	private String packagename;
	private String partner;
	private int versioncode;
	private String versionname;
	private String updateinfo;
	private String downloadurl;

	public int getAppicon() {
		return appicon;
	}

	public void setAppicon(int appicon) {
		this.appicon = appicon;
	}

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public String getUpdateinfo() {
		return updateinfo;
	}

	public void setUpdateinfo(String updateinfo) {
		this.updateinfo = updateinfo;
	}

	public String getDownloadurl() {
		return downloadurl;
	}

	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}
}
