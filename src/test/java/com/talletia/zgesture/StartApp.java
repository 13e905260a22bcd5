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
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = Device.app();
        Device.addSensors(Device.ALL_SENSORS);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(MainSettingActivity.class, launch).setup().get();
        Device.idle(0);
        if (shadowOf(app).getNextStartedService() != null) {
            Device.startService();
        }
        View root = screen.getWindow().getDecorView().getRootView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
