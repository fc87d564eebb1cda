package pt.sapo.android.paysdk.utils;

import android.content.Context;

/**
 * Looks the SDK's resources up by name in the host application's package, so the SDK needs no R
 * class of its own. An unknown name gives id 0.
 */
public final class ResourcesUtils {

	private static int getID(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getStringResourceID(Context context, String name) {
		return getID(context, name, "string");
	}

	public static String getStringResourceByName(Context context, String name, Object... formatArgs) {
		int id = getStringResourceID(context, name);
		// An unknown name gives an empty text, so callers can fall back to another message.
		if (id == 0) {
			return "";
		}
		// Without arguments the text is returned as written, so a lone '%' in it is no format error.
		return formatArgs.length == 0 ? context.getString(id) : context.getString(id, formatArgs);
	}

	public static int getDrawableID(Context context, String name) {
		return getID(context, name, "drawable");
	}

	public static int getLayoutID(Context context, String name) {
		return getID(context, name, "layout");
	}

	public static int getColorID(Context context, String name) {
		return getID(context, name, "color");
	}

	public static int getDimensionID(Context context, String name) {
		return getID(context, name, "dimen");
	}

	public static int getRawID(Context context, String name) {
		return getID(context, name, "raw");
	}

	public static int getAnimID(Context context, String name) {
		return getID(context, name, "anim");
	}
}
