// Stand-in for the camera scanner (a device), written from its callers: in place of the camera it
// reads the code given in the screen's intent when the screen resumes, each code once: the text
// under SCAN_TEXT (a QR code with that text), or an image under SCAN_IMAGE (a file path or a
// content:/file: URI), decoded with zxing core. It hands the Result to handleDecodeExternallyByPay
// on the main thread, as the scanner does once it has read a code; an image without a code gives
// nothing, as a camera that sees none.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;

public class CaptureActivity extends Activity {

	public static final String SCAN_TEXT = "SCAN_TEXT";
	public static final String SCAN_IMAGE = "SCAN_IMAGE";
	private static final String TAG = CaptureActivity.class.getSimpleName();

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		final String text = intent.getStringExtra(SCAN_TEXT);
		final String image = intent.getStringExtra(SCAN_IMAGE);
		intent.removeExtra(SCAN_TEXT);
		intent.removeExtra(SCAN_IMAGE);
		if (text != null || image != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Result result = text != null ? new Result(text, null, null, BarcodeFormat.QR_CODE) : decode(image);
					if (result != null) {
						handleDecodeExternallyByPay(result);
					}
				}
			});
		}
	}

	private Result decode(String image) {
		try {
			Bitmap bitmap;
			InputStream in = image.startsWith("/") ? new FileInputStream(image) : getContentResolver().openInputStream(Uri.parse(image));
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
					Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
		} catch (Exception e) {
			Log.w(TAG, "no code read from " + image, e);
			return null;
		}
	}

	protected void handleDecodeExternallyByPay(Result rawResult) {
	}
}
