// Stand-in for the AppBrain ads SDK, which no package registry serves here:
// it lets Postalot's calls run and shows no ad.
package com.appbrain;

import android.content.Context;

public class AppBrain {

	private static final AdService ADS = new AdService();

	public static void init(Context context) {
	}

	public static AdService getAds() {
		return ADS;
	}

}
