/*
 * Checks the crop screen that GestureService opens for a three-finger pinch. The service's start
 * request is resolved to CropEditActivity, the activity is built with that intent and drawn once,
 * and then the box is dragged or tapped with one finger. Results are read from the box's bitmap,
 * from pixels of a drawn frame and from the single PNG saved in the public pictures folder.
 */
package com.talletia.zgesture;

import static com.talletia.zgesture.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talletia.zgesture.ui.CropEditActivity;
import com.talletia.zgesture.ui.CropEditView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Native graphics mode makes drawing and getPixel work on real pixels, which the colour checks
 * need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropScreenTest {
    /** The colour of stubs/screencap's capture. */
    private static final int CAPTURE = Color.rgb(0x30, 0x60, 0x90);

    @After
    public void stopService() {
        Device.stopService();
    }

    /** The crop screen as the pinch opens it, drawn once so that its drag zones exist. */
    private static Activity openFromPinch() {
        Device.startService();
        Device.viewRootMotion(Device.pinch());
        // The service starts the crop screen through the application, so the intent is taken from
        // the shadow application. Resolving it through the package manager checks that the
        // manifest sends it to CropEditActivity.
        Intent crop = shadowOf(app()).getNextStartedActivity();
        String screen = app().getPackageManager().resolveActivity(crop, 0).activityInfo.name;
        assertEquals(CropEditActivity.class.getName(), screen);
        Activity activity = Robolectric.buildActivity(CropEditActivity.class, crop).setup().get();
        draw(editor(activity));
        return activity;
    }

    /** The frame the screen draws after each change. */
    private static Bitmap draw(View editor) {
        Bitmap frame = Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888);
        editor.draw(new Canvas(frame));
        return frame;
    }

    private static CropEditView editor(Activity activity) {
        return (CropEditView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void drag(View editor, float fromX, float fromY, float toX, float toY) {
        // A single move carries the whole distance. The redraw after lifting mirrors the frame the
        // screen would show.
        editor.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_DOWN, new float[] {fromX, fromY}));
        editor.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_MOVE, new float[] {toX, toY}));
        editor.dispatchTouchEvent(Device.touch(MotionEvent.ACTION_UP, new float[] {toX, toY}));
        draw(editor);
    }

    private static Bitmap savedPicture() {
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        // Exactly one saved file is expected, so a second save in the same test fails here.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".png"));
        return BitmapFactory.decodeFile(saved[0].getPath());
    }

    @Test
    public void cropScreenSavesTheBoxAsAPictureOnATap() {
        Activity crop = openFromPinch();
        CropEditView editor = editor(crop);
        // Read before the tap because the box's height depends on the title height, unlike its
        // width.
        int boxHeight = editor.getBitmap().getHeight();
        Bitmap frame = draw(crop.findViewById(android.R.id.content));
        assertEquals(CAPTURE, frame.getPixel(160, 200));
        // Outside the box the capture is dimmed to 155/255 of each channel, so 0x30, 0x60 and 0x90
        // become 29, 58 and 87 after integer division. The packed colours are compared as numbers
        // within 0x010101, which allows one step in every channel.
        assertEquals(Color.rgb(0x30 * 155 / 255, 0x60 * 155 / 255, 0x90 * 155 / 255), frame.getPixel(20, 20), 0x010101);
        // A 2 px move inside the box counts as a tap: it saves the box and closes the screen.
        drag(editor, 160, 200, 162, 201);

        Bitmap picture = savedPicture();
        // The box spans a quarter to three quarters of the display width, so a 320 px display
        // gives 80 to 240, which is 160 wide.
        assertEquals(160, picture.getWidth());
        assertEquals(boxHeight, picture.getHeight());
        assertEquals(app().getString(R.string.screenshot_succeed), ShadowToast.getTextOfLatestToast());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void cropBoxStaysOnTheScreenAndKeepsItsMinimumSize() {
        CropEditView editor = editor(openFromPinch());
        // Moving from the box's middle by 200 px would carry a 160 px box past a 320 px screen.
        // Its width stays 160.
        drag(editor, 160, 200, 360, 200);
        assertEquals(160, editor.getBitmap().getWidth());
        // Pulling again from the same point by 240 px shrinks the box, and it stops at CORP_MIN.
        drag(editor, 160, 200, 400, 200);
        assertEquals(CropEditView.CORP_MIN, editor.getBitmap().getWidth());
        // A 1 px move at x 290 falls inside the shrunk box and saves it at that width.
        drag(editor, 290, 200, 291, 200);
        assertEquals(CropEditView.CORP_MIN, savedPicture().getWidth());
    }
}
