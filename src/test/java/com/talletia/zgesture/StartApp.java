/*
 * The start: opens MainSettingActivity the way the launcher does, in Robolectric (Android's
 * stand-in here), on a device that has the gyroscope, proximity, gravity and linear-acceleration
 * sensors. As Android would, it creates GestureService whenever the screen asks for it, and it
 * saves a picture of the screen as target/start-screen.png. Run: mvn test -Dtest=StartApp
 */
package com.talletia.zgesture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        for (int type : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY,
                Sensor.TYPE_LINEAR_ACCELERATION}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(MainSettingActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(GestureService.class, service).create().startCommand(0, 1);
        }
        View root = screen.getWindow().getDecorView().getRootView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
