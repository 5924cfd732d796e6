package com.garderia.whistleringtone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): launches the app's launcher activity under Robolectric, with the
 * Host doing Android's part, prints the texts on its screen and, where Robolectric renders
 * (-Drobolectric.graphicsMode=NATIVE, x86_64 only), writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start() throws IOException
  {
    AudioplayerActivity activity = new Host().launch(AudioplayerActivity.class);
    View screen = activity.getWindow().getDecorView();
    System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
    for (String text : Host.texts(screen)) {
      System.out.println("  " + text);
    }
    if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Wrote target/screen.png");
    }
  }
}
