/*
 * Crop screen opened by the three-finger pinch (action com.android.mipop.cropimage). It captures
 * the current screen with the platform's screen-capture tool, shows the capture in a CropEditView
 * that fills the screen below the title, with a starting box in its middle (the view draws only the
 * box, so the capture, scaled once to the view's size, is also its background), and on a tap inside
 * the box saves the cropped part as a PNG file in the public pictures folder, reports
 * screenshot_succeed and closes.
 */
package com.talletia.zgesture.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.widget.Toast;

import com.talletia.zgesture.R;
import com.talletia.zgesture.tools.GLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropEditActivity extends Activity implements CropEditView.ClickResponder {
	private CropEditView cropEditView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bitmap screen = captureScreen();
		if (screen == null) {
			finish();
			return;
		}
		TypedValue actionBarSize = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true);
		int titleHeight = TypedValue.complexToDimensionPixelSize(actionBarSize.data,
				getResources().getDisplayMetrics());
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight() - titleHeight;
		Bitmap scaled = Bitmap.createScaledBitmap(screen, width, height, true);
		cropEditView = new CropEditView(this, titleHeight, width / 4, width * 3 / 4, height / 4,
				height * 3 / 4, scaled);
		cropEditView.setClickResponder(this);
		BitmapDrawable shown = new BitmapDrawable(getResources(), scaled);
		shown.setGravity(Gravity.TOP | Gravity.LEFT);
		cropEditView.setBackground(shown);
		setContentView(cropEditView);
	}

	/**
	 * Runs the platform's screencap tool into a file of this app's cache and decodes it; null when
	 * the capture fails.
	 */
	private Bitmap captureScreen() {
		File file = new File(getCacheDir(), "screen.png");
		try {
			Process screencap = new ProcessBuilder("screencap", "-p", file.getPath()).start();
			if (screencap.waitFor() != 0) {
				return null;
			}
		} catch (IOException | InterruptedException e) {
			GLog.error("screencap failed: " + e);
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	@Override
	public void onClick() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, "Screenshot_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			cropEditView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
			Toast.makeText(this, R.string.screenshot_succeed, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			GLog.error("screenshot not saved: " + e);
		}
		finish();
	}
}
