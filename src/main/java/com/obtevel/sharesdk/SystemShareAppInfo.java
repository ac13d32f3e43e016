/*
 * Holds four values for one share target app: its package name, launcher class name, label and
 * icon, each with a plain getter and setter. The setters do no checks, and every field starts
 * null.
 */
package com.obtevel.sharesdk;

import android.graphics.drawable.Drawable;

/**
 * One installed app that takes text/plain shares.
 */
public class SystemShareAppInfo {
	private String appPkgName;
	private String appLauncherClassName;
	private String appName;
	private Drawable appIcon;

	public String getAppPkgName() {
		return appPkgName;
	}

	public void setAppPkgName(String appPkgName) {
		this.appPkgName = appPkgName;
	}

	public String getAppLauncherClassName() {
		return appLauncherClassName;
	}

	public void setAppLauncherClassName(String appLauncherClassName) {
		this.appLauncherClassName = appLauncherClassName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}
}
