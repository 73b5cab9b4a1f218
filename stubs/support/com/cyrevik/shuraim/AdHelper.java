// Stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the ad area
// empty.
package com.cyrevik.shuraim;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

	public static void loadAd(Activity activity, LinearLayout adLayout) {
	}

	public static void onRestart() {
	}
}
