// Replacement of the maker's toolkit, written from its callers: builds the URL of a resized copy
// of an image. No thumbnail service runs here, so the size, format and crop are asked of the
// image's own server as query parameters; a server that ignores them sends the original image.
package pt.sapo.mobile.android.sapokit.common;

import android.net.Uri;

public final class Thumbs {

	public enum ThumbsImageFormat {
		PNG
	}

	private final String url;
	private ThumbsImageFormat format;
	private int width;
	private int height;
	private boolean cropCenter;

	private Thumbs(String url) {
		this.url = url;
	}

	public static Thumbs create(String url) {
		return new Thumbs(url);
	}

	public Thumbs setImageFormat(ThumbsImageFormat format) {
		this.format = format;
		return this;
	}

	public Thumbs setWidth(int width) {
		this.width = width;
		return this;
	}

	public Thumbs setHeight(int height) {
		this.height = height;
		return this;
	}

	public Thumbs setCropCenter() {
		this.cropCenter = true;
		return this;
	}

	public String buildThumbsUrl() {
		Uri.Builder builder = Uri.parse(url).buildUpon();
		if (width > 0) builder.appendQueryParameter("W", String.valueOf(width));
		if (height > 0) builder.appendQueryParameter("H", String.valueOf(height));
		if (format != null) builder.appendQueryParameter("tp", format.name().toLowerCase());
		if (cropCenter) builder.appendQueryParameter("crop", "center");
		return builder.build().toString();
	}
}
