package com.cynovel.videapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.host.PhoneBook;

/**
 * The README's start command: starts the app from its launcher against the server replacement and
 * writes a PNG of the screen to the file that -Dvide.screenshot names. With -Dvide.phone the app
 * starts for a user of that phone, signed in.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("Vide server replacement at " + sServer.url());
        PhoneBook.install();
        String phone = System.getProperty("vide.phone");
        if (phone != null) {
            signIn(phone);
        }
        Activity activity = follow(launch());
        Thread.sleep(1000);
        idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String file = System.getProperty("vide.screenshot", "target/start.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " shown, screen written to " + file);
    }
}
