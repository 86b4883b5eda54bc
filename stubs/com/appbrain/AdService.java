// Stand-in for the AppBrain ads SDK, which no package registry serves here:
// it lets Postalot's calls run and shows no ad.
package com.appbrain;

import android.content.Context;
import android.view.View;

public class AdService {

	public String getOfferWallButtonLabel(Context context) {
		return "More apps";
	}

	// the offer wall is not shown: the view gets no click listener
	public void setOfferWallClickListener(Context context, View view) {
	}

	// no interstitial is shown
	public boolean maybeShowInterstitial(Context context) {
		return false;
	}

}
