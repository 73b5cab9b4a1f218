package com.cyrevik.shuraim;

import android.content.Context;

public class ActivityTitleHelper {

	/**
	 * The title of the screen at the given index of the activity class list; the app name when the
	 * index is unknown.
	 */
	public static String getTitle(Context context, int activityIndex) {
		if (activityIndex >= 0) {
			String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
			if (activityIndex < classes.length) {
				// getIdentifier returns 0 when no string is named after the class plus
				// "_activity_title", and that case falls through to the app name.
				int id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title", "string", context.getPackageName());
				if (id != 0) {
					return context.getString(id);
				}
			}
		}
		return context.getString(R.string.app_name);
	}
}
