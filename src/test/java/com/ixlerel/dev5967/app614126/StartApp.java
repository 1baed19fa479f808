/*
 * Runs the app once by hand under Robolectric. It starts a ShoutcastServer on the default port
 * (going on if that fails) and sets up service binding. It then launches the launcher activity,
 * delivers the services that activity starts and lays the window out at 480 by 800 pixels. Next it
 * prints the action bar title, the texts of each list row, the now-playing fields and the button
 * states. Last, it draws the window into target/screen.png.
 */
package com.ixlerel.dev5967.app614126;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import shoutcast.ShoutcastServer;

/**
 * The start of the app here: opens the launcher activity under Robolectric as a user opening the
 * app would (with the Shoutcast stand-in on its port), lets the services it starts work, prints what the screen shows and saves a screenshot to
 * target/screen.png. Run it with the README's start command (it is not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void open() throws Exception {
        // The playlist's live stream and remote playlist are on this machine: start the Shoutcast
        // stand-in unless one already runs there.
        try {
            // An IOException here, from a busy port or an unreadable audio file, is only printed,
            // so the run goes on with whatever server is already there.
            new ShoutcastServer(ShoutcastServer.DEFAULT_PORT, new File(ShoutcastServer.DEFAULT_FILE),
                    ShoutcastServer.DEFAULT_SONG_TITLE, ShoutcastServer.DEFAULT_BITRATE,
                    ShoutcastServer.DEFAULT_MAX_LISTENERS).start();
        } catch (IOException e) {
            System.out.println("Shoutcast stand-in: " + e.getMessage() + " (one already runs?)");
        }
        // Binding comes before buildActivity so the screen's bindService calls reach real service
        // instances.
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication())
                .bindPlayerServices();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() drives create, start, postCreate, resume and visible, so by run() the screen has
        // bound and started its services.
        Audioplayer_1583008823_85665d5011 activity = Robolectric
                .buildActivity(Audioplayer_1583008823_85665d5011.class, launch).setup().get();
        // The services that the screen starts (playlist manager, cache) do their work.
        host.run();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler);
        View root = activity.getWindow().getDecorView();
        // Measured and laid out by hand at the size of the bitmap below, so every view has bounds
        // before it is printed and drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("== " + activity.getSupportActionBar().getTitle());
        // RecyclerView only has children for rows laid out within the 800-pixel height, so a
        // longer playlist prints just those rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": " + texts(list.getChildAt(i)));
        }
        System.out.println("now playing: " + text(activity, R.id.track_title)
                + "  time " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        System.out.println("play button " + shown(activity, R.id.play) + ", pause button "
                + shown(activity, R.id.pause) + ", seek bar "
                + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled"));

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode on the class is what makes this draw real pixels into the
        // bitmap.
        root.draw(new Canvas(bitmap));
        // This is a relative path, so the target folder must exist under the working directory or
        // FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Texts of hidden TextViews are dropped, and each shown one ends with " | ". A
            // TextView subclass such as a Button counts as a text, and the walk does not go inside
            // it.
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " | " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static String text(Audioplayer_1583008823_85665d5011 activity, int id) {
        // Throws if the id is missing from the layout or is not a TextView.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String shown(Audioplayer_1583008823_85665d5011 activity, int id) {
        // Only VISIBLE counts as shown: INVISIBLE and GONE both print hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
