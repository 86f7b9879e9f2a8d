/*
 * Holds the details of an available app update and hands them to AutoUpdateActivity. The mandatory
 * flag is fixed by the constructor, while the name, URL and version are filled in through the
 * setters before launch copies all four into the Intent.
 */
package com.lanviza.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanviza.activities.AutoUpdateActivity;

public final class AutoUpdateAction implements UiAction {

	private String upgradeUrl;
	private String appName;
	private String newVersion;

	private boolean isUpgradeMandatory = false;

	/**
	 * The false default on the field is always replaced here, and the three String fields stay
	 * null until their setters run.
	 */
	public AutoUpdateAction (boolean upgradeMandatory) {
		this.isUpgradeMandatory = upgradeMandatory;
	}

	/**
	 * @return the upgradeUrl
	 */
	private String getUpgradeUrl () {
		return upgradeUrl;
	}

	/**
	 * @param upgradeUrl the upgradeUrl to set
	 */
	public void setUpgradeUrl (String upgradeUrl) {
		this.upgradeUrl = upgradeUrl;
	}

	/**
	 * @return the appName
	 */
	private String getAppName () {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName (String appName) {
		this.appName = appName;
	}

	/**
	 * @return the newVersion
	 */
	private String getNewVersion () {
		return newVersion;
	}

	/**
	 * @param newVersion the newVersion to set
	 */
	public void setNewVersion (String newVersion) {
		this.newVersion = newVersion;
	}

	public final void launch (final Context context) {
		Intent intent = new Intent(context, AutoUpdateActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // NEW_TASK lets launch start the activity from a Context that is not an Activity, such as
        // an application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("appName", this.appName);
		intent.putExtra("upgradeUrl", this.upgradeUrl);
		intent.putExtra("newVersion", this.newVersion);
		intent.putExtra("isUpgradeMandatory", this.isUpgradeMandatory);
		context.startActivity(intent);

	}

	public final void showDialog (final Activity activity) {

	}
	
}
