/*
 * Defines the navigation menu entries, each with a title string resource and the activity it
 * opens. SHOP has no activity, so getActivity returns null for it, and the adapter opens a web
 * address for it instead. getMenus returns every entry when connected and a smaller fixed subset
 * otherwise.
 */
package com.ub.gan.ui.base.models;

import androidx.annotation.NonNull;

import com.ub.gan.R;
import com.ub.gan.ui.info.activities.InfoActivity;
import com.ub.gan.ui.instruction.activities.InstructionActivity;
import com.ub.gan.ui.settings.activities.SettingsActivity;
import com.ub.gan.ui.start.activities.StartActivity;
import com.ub.gan.ui.work.activities.WorkActivity;

import java.util.Arrays;
import java.util.List;

public enum NavigationMenuEnum
{
	START(R.string.navigation_view_menu_start, StartActivity.class),
	WORK(R.string.navigation_view_menu_work, WorkActivity.class),
	SETTINGS(R.string.navigation_view_menu_settings, SettingsActivity.class),
	INSTRUCTIONS(R.string.navigation_view_menu_tutorial, InstructionActivity.class),
	INFO(R.string.navigation_view_menu_info, InfoActivity.class),
	/**
	 * Built with the one-argument constructor, so the activity field stays null.
	 */
	SHOP(R.string.navigation_view_menu_shop);

	private int title;
	private Class activity;

	NavigationMenuEnum(int title) {
		this.title = title;
	}

	NavigationMenuEnum(int title, Class activity) {
		this.title = title;
		this.activity = activity;
	}

	public int getTitle() {
		return title;
	}

	public Class getActivity() {
		return activity;
	}

	@NonNull
	public static List<NavigationMenuEnum> getMenus(boolean isConnect) {
		// Connected: all six entries in declaration order. Not connected: four entries, without
		// WORK and SETTINGS. Both lists begin with START, which the adapter relies on when it
		// treats index 0 specially. Arrays.asList returns fixed-size lists.
		if (isConnect)
			return Arrays.asList(values());
		else
			return Arrays.asList(START, INSTRUCTIONS, INFO, SHOP);
	}
}
