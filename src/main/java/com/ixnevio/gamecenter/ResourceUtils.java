/*
 * Looks up resource ids by name in the app's own package, for layouts, view ids, drawables and
 * strings, so code can find resources without the generated R class. Each lookup returns 0 when no
 * resource of that type has the name.
 */
package com.ixnevio.gamecenter;

import android.content.Context;

public class ResourceUtils {

	public static int getLayoutId(Context context, String name) {
		return getIdentifier(context, name, "layout");
	}

	public static int getId(Context context, String name) {
		return getIdentifier(context, name, "id");
	}

	public static int getDrawableId(Context context, String name) {
		return getIdentifier(context, name, "drawable");
	}

	public static int getStringId(Context context, String name) {
		return getIdentifier(context, name, "string");
	}

	private static int getIdentifier(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
