/*
 * Checks small library classes one per test under Robolectric, without the cache base class. The
 * grid and list tests put their view in a fresh activity through show so a real layout pass runs.
 * The preference test binds holders straight from a PreferenceGroupAdapter. The Glide test reads a
 * private getter by reflection. The receiver test checks its manifest entry and that handling an
 * intent stores no preferences and starts no service.
 */
package com.ixlerel.dev5967.app614126;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The library pieces: grid, detaching list, multi-line preference, Glide module, receiver. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /** Shows the view in a fresh activity and lets the first layout pass run. */
    private static Activity show(View view) {
        // The activity is created first so setContentView has a window; start, resume and visible
        // then attach it, and the idle lets measure and layout run.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        controller.get().setContentView(view);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** A grid of 2 columns laid out twice as wide as the screen; returns its span count. */
    private static int spanCountOfWideGrid() {
        Application app = RuntimeEnvironment.getApplication();
        RecyclerView recyclerView = new RecyclerView(app);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(app, 2);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(app);
        // The frame's layout params fix the list at twice the display width, and the next check
        // confirms the grid really got that width before its span count is read.
        int width = 2 * app.getResources().getDisplayMetrics().widthPixels;
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 200));
        show(frame);
        assertEquals(width, recyclerView.getWidth());
        // Read only after show's layout pass, so the count reflects the laid-out width.
        return layoutManager.getSpanCount();
    }

    /**
     * The qualifier gives this test an extra-large screen configuration; the next test runs with
     * the default one.
     */
    @Test
    @Config(qualifiers = "xlarge")
    public void columnGridOnLargeScreenKeepsCellsAtScreenWidthPerColumn() {
        // cells of (screen width / 2) in a grid twice the screen width: 4 columns
        assertEquals(4, spanCountOfWideGrid());
    }

    @Test
    public void columnGridElsewhereKeepsItsSpanCount() {
        // Without the large-screen qualifier the count stays the constructor's 2, although the
        // grid is just as wide.
        assertEquals(2, spanCountOfWideGrid());
    }

    @Test
    public void detachingRecyclerViewDropsAdapterAndRecyclesViews() {
        Application app = RuntimeEnvironment.getApplication();
        // An array so the anonymous adapter can increment the count it captures.
        final int[] recycled = {0};
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
                new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                recycled[0]++;
            }
        };
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(app);
        recyclerView.setLayoutManager(new LinearLayoutManager(app));
        recyclerView.setAdapter(adapter);
        FrameLayout frame = new FrameLayout(app);
        frame.addView(recyclerView);
        show(frame);
        // All three rows fit in the default frame, so each has a child view.
        assertEquals(3, recyclerView.getChildCount());

        // Removing the list from the frame detaches it from the window. The checks below expect
        // the adapter gone, no children, and all three holders passed to onViewRecycled.
        frame.removeView(recyclerView);

        assertNull(recyclerView.getAdapter());
        assertEquals(0, recyclerView.getChildCount());
        assertEquals(3, recycled[0]);
    }

    @Test
    public void customCheckboxPreferenceTitleIsNotSingleLine() {
        Application app = RuntimeEnvironment.getApplication();
        // This is the support-library PreferenceManager; the framework one imported above is used
        // only in the receiver test.
        PreferenceScreen screen =
                new android.support.v7.preference.PreferenceManager(app).createPreferenceScreen(app);
        CheckBoxPreference plain = new CheckBoxPreference(app);
        plain.setTitle("A plain checkbox");
        screen.addPreference(plain);
        CustomCheckboxPreference custom = new CustomCheckboxPreference(app);
        custom.setTitle("A checkbox with a title long enough to need a second line");
        screen.addPreference(custom);
        // Positions follow the add order: 0 is the plain checkbox, 1 the custom one.
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        FrameLayout parent = new FrameLayout(app);

        TextView[] titles = new TextView[2];
        for (int i = 0; i < 2; i++) {
            // Each position's own view type is used so each preference gets its own layout.
            PreferenceViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            titles[i] = (TextView) holder.findViewById(android.R.id.title);
        }

        // The plain title is single-line (max 1); the custom one has no limit (Integer.MAX_VALUE).
        assertEquals(1, titles[0].getMaxLines());
        assertEquals(Integer.MAX_VALUE, titles[1].getMaxLines());
    }

    @Test
    public void glideReadsTheModuleFromTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The getter is private, so it is looked up by name and made accessible.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide 3's own default is PREFER_RGB_565
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    @Test
    public void audioIntentReceiverIsDeclaredAndChangesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)
                .setClass(app, AudioIntentReceiver.class);
        // The query resolves against the manifest; exactly one declared receiver must match both
        // the action and the class.
        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());

        new AudioIntentReceiver().onReceive(app, intent);

        // The check is that the default preferences are still empty and no service was started.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
