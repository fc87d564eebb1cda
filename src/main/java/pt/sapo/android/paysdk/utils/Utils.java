/*
 * Static helpers that build JSON request bodies, check connectivity, reformat dates and colours,
 * render QR codes as bitmaps and adjust window settings; none of them keeps state between calls.
 * Dates go through formatPcDateToMillis, which turns an RFC 3339 or ISO 8601 string into epoch
 * milliseconds, and then through getDateStringUrl2, which prints those milliseconds as
 * day/month/year. getDateFormatPc chains the two steps. The two JSON builders return the accept
 * and reject decision payloads as strings.
 */
package pt.sapo.android.paysdk.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
	private static final String TAG = "Connection";

	private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
	private static final String YYYY_MM_DD_ÀS_HH_MM = "yyyy-MM-dd 'às' HH:mm";
	private static final String YYYY_MM_DD_T_HH_MM = "yyyy-MM-dd'T'HH:mm";

	/**
	 * Each key is added only when its input is set. Empty strings, a null or empty fields array,
	 * and an anonymous value that is neither TRUE nor FALSE (null included) leave their keys out.
	 * With sendDecision false and no other input, the result is "{}".
	 */
	public static String createCmAcceptJson(boolean sendDecision, LoyaltyAnonymus cm_anonymous, String operationId, String cardNumber, String barcodeNumber,
			JSONArray fields) throws JSONException
	{
		JSONObject json = new JSONObject();
		if (sendDecision)
		{
			json.put("decision", "ACCEPT");
		}

		if (!TextUtils.isEmpty(operationId))
		{
			json.put("operation_id", operationId);
		}
		
		if (!TextUtils.isEmpty(cardNumber))
		{
			json.put("cardNumber", cardNumber);
		}
		
		if (!TextUtils.isEmpty(barcodeNumber))
		{
			json.put("barcodeNumber", barcodeNumber);
		}
		
		if (cm_anonymous == LoyaltyAnonymus.TRUE)
		{
			json.put("anonymous", true);
		}
		else if (cm_anonymous == LoyaltyAnonymus.FALSE)
		{
			json.put("anonymous", false);
		}

		if (null != fields && fields.length() > 0)
		{
			json.put("fields", fields);
		}

		MyLog.d(TAG, "createCmAcceptJson: json=" + json.toString());

		return json.toString();
	}

	public static String createCmRejecteJson(String operationId) throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("decision", "REJECT");
		if (!TextUtils.isEmpty(operationId))
		{
			json.put("operation_id", operationId);
		}
		MyLog.d(TAG, "createCmRejecteJson: json=" + json.toString());

		return json.toString();
	}

	/**
	 * Returns true only when the context is non-null, an active network exists, background data is
	 * allowed, and that network is Wi-Fi or mobile and connected. Any other transport type, such
	 * as Ethernet, yields false.
	 */
	public static boolean checkNetworkConnection(Context mContext)
	{
		boolean activeNetworkConnected = false;
		MyLog.d(TAG, "checkNetworkConnection() - Start");
		if (null != mContext)
		{
			ConnectivityManager mConnectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivity.getActiveNetworkInfo();
			if (mNetworkInfo != null && mConnectivity.getBackgroundDataSetting())
			{
				final int type = mNetworkInfo.getType();
				if (ConnectivityManager.TYPE_WIFI == type || ConnectivityManager.TYPE_MOBILE == type)
				{
					MyLog.d(TAG, "checkNetworkConnection() - ConnectivityManager type is WIFI(1) or MOBILE(0). Type=" + type);
					activeNetworkConnected = mNetworkInfo.isConnected();
				}
				else
				{
					MyLog.d(TAG, "checkNetworkConnection() - ConnectivityManager type is not WIFI(1) or MOBILE(0). Type=" + type);
				}
			}
			else
			{
				MyLog.d(TAG, "checkNetworkConnection() - getActiveNetworkInfo() is NULL or getBackgroundDataSetting() returned FALSE");
			}
		}

		return activeNetworkConnected;
	}

	/**
	 * Returns "" for empty input or when formatting throws. Text that neither parser accepts still
	 * yields a date, because formatPcDateToMillis then returns 0.
	 */
	public static String getDateFormatPc(String input)
	{
		String res = "";
		if (TextUtils.isEmpty(input))
		{

		}
		else
		{
			try
			{
				long formatedMillis = formatPcDateToMillis(input);
				res = getDateStringUrl2(formatedMillis);
			}
			catch (Exception e)
			{
			}
		}
		return res;
	}

	public static long formatPcDateToMillis(String input)
	{
		long formatedMillis = 0;
		if (!TextUtils.isEmpty(input))
		{
			try
			{
				// RFC 3339 parse first, ISO 8601 pattern as fallback
				Time time = new Time();
				// parse3339 throws on text it cannot read, which sends control to the
				// SimpleDateFormat fallback; if that also fails, the result stays 0.
				time.parse3339(input);
				formatedMillis = time.toMillis(false);
			}
			catch (Exception e)
			{
				// The Z in the pattern expects a numeric offset such as +0100, and the formatter
				// uses the default locale and time zone.
				SimpleDateFormat sdf_in = new SimpleDateFormat(ISO_8601_FORMAT_STRING);
				try
				{
					formatedMillis = sdf_in.parse(input).getTime();
				}
				catch (Exception e1)
				{
					MyLog.v(TAG, "formatPcDateToMillis: ", e);
				}
			}
		}

		return formatedMillis;
	}

	public static String getDateStringUrl2(long miliseconds)
	{
		// Output is zero-padded day/month/four-digit year in the device's default time zone.
		SimpleDateFormat sdf_out = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "PT"));
		Date date = new Date(miliseconds);
		return sdf_out.format(date);
	}

	/**
	 * The first element goes through String.valueOf and the rest through append(Object), so null
	 * elements print as "null": join(", ", "a", null) gives "a, null". Null or empty args give "".
	 */
	public static <T> String join(String delimiter, T... args)
	{
		String result;

		StringBuilder sb = new StringBuilder();

		if (null == args || args.length == 0)
		{
			result = "";
		}
		else
		{
			sb.append(String.valueOf(args[0]));
			for (int i = 1; i < args.length; i++)
			{
				sb.append(delimiter).append(args[i]);
			}
			result = sb.toString();
		}

		return result;
	}

	/**
	 * This primitive overload is the one chosen for int arguments, so the values are not boxed;
	 * join("-", 1, 2, 3) gives "1-2-3".
	 */
	public static String join(String delimiter, int... args)
	{
		String result;

		StringBuilder sb = new StringBuilder();

		if (null == args || args.length == 0)
		{
			result = "";
		}
		else
		{
			sb.append(String.valueOf(args[0]));
			for (int i = 1; i < args.length; i++)
			{
				sb.append(delimiter).append(args[i]);
			}
			result = sb.toString();
		}

		return result;
	}

	/**
	 * calculate luminance
	 * 
	 * @param fontColor
	 * @return luminance(0 to 1.0)
	 */
	public static float luminanceOption1(String fontColor)
	{
		float luminance = 0.0f;
		if (!TextUtils.isEmpty(fontColor))
		{
			// Every "#" is stripped first, and only exactly six characters are weighed, so three-
			// or eight-digit forms return 0. Non-hex characters make parseInt throw
			// NumberFormatException.
			fontColor = fontColor.replace("#", "");
			if (6 == fontColor.length())
			{
				final int rgb = Integer.parseInt(fontColor, 16); // convert hex to int
				final float r = ((rgb >> 16) & 0xFF); // Extract the RR byte
				final float g = ((rgb >> 8) & 0xFF); // Extract the GG byte
				final float b = ((rgb >> 0) & 0xFF); // Extract the BB byte

				final float R = r / 255;
				final float G = g / 255;
				final float B = b / 255;

				// Weighted sum of the channels scaled to 0–1: "FF0000" gives 0.299, white gives
				// about 1.0 and black gives 0.
				luminance = 0.299f * R + 0.587f * G + 0.114f * B;
			}
		}

		return luminance;
	}

	public static LayerDrawable getPunchCardBackgroung(int colour)
	{
		Drawable[] layers = new Drawable[1];

		final float radius = 10;
		// The eight values are x/y radius pairs for top-left, top-right, bottom-right and
		// bottom-left. The first four round only the top corners, by 10 pixels.
		float[] m_arrfTopHalfOuterRadii = {radius, radius, radius, radius, 0, 0, 0, 0};

		RoundRectShape top_round_rect = new RoundRectShape(m_arrfTopHalfOuterRadii, null, null);

		ShapeDrawable sd1 = new ShapeDrawable(top_round_rect);
		sd1.getPaint().setColor(colour);
		sd1.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		sd1.getPaint().setStrokeWidth(1);

		layers[0] = sd1;

		return new LayerDrawable(layers);
	}

	/**
	 * Adds "#" only when it is missing, so "FF0000" becomes "#FF0000"; null or empty gives black.
	 * The rest of the string is not checked.
	 */
	public static String getColor(String colour)
	{

		if (TextUtils.isEmpty(colour))
		{
			colour = "#000000";
		}
		else
		{
			if (colour.substring(0, 1).equals("#"))
			{
			}
			else
			{
				colour = "#" + colour;
			}
		}
		return colour;
	}

	/**
	 * Returns null for empty contents. Otherwise it encodes a UTF-8 QR code at the given
	 * correction level and copies the matrix into a black-on-white ARGB bitmap.
	 */
	public static Bitmap encodeAsBitmap(Activity activity, String contentsToEncode, ErrorCorrectionLevel errorCorrectionLevel)
			throws WriterException
	{
		Bitmap bitmap = null;

		if (TextUtils.isEmpty(contentsToEncode))
		{
		}
		else
		{
			/* QR code size picked from the screen density */
			int qrCodeDimension = 400;

			// If reading the display metrics throws, as it would with a null activity, the size
			// stays 400. Each known density bucket sets a fixed size, and any other density,
			// DENSITY_360 included, gets 320.
			try
			{
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				MyLog.d(TAG, "densityDpi = " + metrics.densityDpi);

				switch (metrics.densityDpi)
				{
					case DisplayMetrics.DENSITY_LOW: // 120
					{
						qrCodeDimension = 176;
						break;
					}
					case DisplayMetrics.DENSITY_MEDIUM: // 160
					{
						qrCodeDimension = 264;
						break;
					}
					case DisplayMetrics.DENSITY_HIGH: // 240
					{
						qrCodeDimension = 480;
						break;
					}
					case DisplayMetrics.DENSITY_XHIGH: // 320
					{
						qrCodeDimension = 720;
						break;
					}
					case DisplayMetrics.DENSITY_XXHIGH: // 480
					{
						qrCodeDimension = 1080;
						break;
					}
					case DisplayMetrics.DENSITY_360:
					default:
					{
						qrCodeDimension = 320;
						break;
					}
				}
			}
			catch (Exception e)
			{
			}
			MyLog.v(TAG, "encodeAsBitmap: dimension: " + qrCodeDimension);

			int white = Color.WHITE;
			BarcodeFormat format = BarcodeFormat.QR_CODE;

			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrectionLevel);
			// With margin 0 the bitmap carries no white quiet zone of its own.
			hints.put(EncodeHintType.MARGIN, 0);

			if (MyLog.isVerbose())
			{
				MyLog.v(TAG, "encodeAsBitmap: ERROR_CORRECTION: " + errorCorrectionLevel.name());
			}

			MultiFormatWriter writer = new MultiFormatWriter();
			BitMatrix result = writer.encode(contentsToEncode, format, qrCodeDimension, qrCodeDimension, hints);

			int width = result.getWidth();
			int height = result.getHeight();
			int[] pixels = new int[width * height];

			int black = Color.BLACK;

			for (int y = 0; y < height; y++)
			{
				// Pixels are stored row by row, so module (x, y) lands at index y * width + x,
				// which matches the width stride passed to setPixels.
				int offset = y * width;
				for (int x = 0; x < width; x++)
				{
					pixels[offset + x] = result.get(x, y) ? black : white;
				}
			}

			if (MyLog.isVerbose())
			{
				MyLog.v(TAG, "encodeAsBitmap: size: " + width + "x" + height);
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

			if (MyLog.isVerbose())
			{
				MyLog.v(TAG, "encodeAsBitmap: size: " + bitmap.getWidth() + "x" + bitmap.getHeight());
			}
		}

		return bitmap;
	}

	/**<p>
	 * Sets the window's screenBrightness.
	 * 
	 * EXAMPLES:
	 * Utils.setBrightness(this, -1); // Default device's brightness level
	 * Utils.setBrightness(this, 1); // Make sure it is at maximum
	 * </p> */
	public static void setBrightness(Activity context, float screenBrightness)
	{
		// Only this window's attributes change; the system-wide brightness setting is not touched.
		WindowManager.LayoutParams layout = context.getWindow().getAttributes();
		layout.screenBrightness = screenBrightness;
		context.getWindow().setAttributes(layout);
	}

	/* resource id of the theme's alertDialogTheme */
	public static int getDefaultStyle(Context context)
	{
		int style;
		TypedValue out = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, out, true);
		// When the theme does not resolve the attribute, resourceId keeps TypedValue's default of
		// 0.
		style = out.resourceId;

		return style;
	}
}
