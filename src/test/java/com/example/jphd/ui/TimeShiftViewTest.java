/*
 * Checks which programme name the time-shift timeline view reports for a given second, across the
 * boundary between two days of schedule. Before each test the class registers itself on the
 * default EventBus, and after each test it unregisters, so every MessageEvent the view posts while
 * drawing is added to the shown list. drawAt sets the current second, draws into an off-screen
 * bitmap and returns the distinct names that were posted.
 */
package com.example.jphd.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.example.jphd.activity.TimeShiftPlayActivity;
import com.example.jphd.coredata.CoreData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeShiftViewTest {
    /**
     * Filled by onMessageEvent. drawAt clears it before each draw, so the list holds only one
     * draw's events.
     */
    private final List<String> shown = new ArrayList<>();

    @Subscribe
    public void onMessageEvent(TimeShiftPlayActivity.MessageEvent event) {
        shown.add((String) event.data);
    }

    @Before
    public void register() {
        EventBus.getDefault().register(this);
    }

    @After
    public void unregister() {
        EventBus.getDefault().unregister(this);
    }

    private List<String> drawAt(TimeShiftView view, long second) {
        shown.clear();
        view.setCurrentSecond(second);
        view.draw(new Canvas(Bitmap.createBitmap(960, 160, Bitmap.Config.ARGB_8888)));
        // The LinkedHashSet removes repeats but keeps the order in which names were first posted,
        // so a name posted several times during one draw counts once.
        return new ArrayList<>(new java.util.LinkedHashSet<>(shown));
    }

    @Test
    public void aDaysLastProgrammeEndsAtMidnightAndTheNextDayStartsOver() throws Exception {
        TimeShiftView view = new TimeShiftView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 960, 160);
        Map<String, ArrayList<String>> days = new TreeMap<>();
        days.put("2026-12-10", new ArrayList<>(Arrays.asList("22:00", "Late News", "23:00", "Night Film")));
        days.put("2026-12-11", new ArrayList<>(Arrays.asList("00:30", "Early", "06:00", "Morning")));
        view.setDrawData(days);
        // As the assertions below show, seconds given to setCurrentSecond are counted from this
        // midnight. For example, 23 * 3600 + 1800 is 23:30 on the first day, which falls inside
        // Night Film.
        view.setBaseSecond(CoreData.sdfZero.parse("2026-12-1000:00").getTime() / 1000);

        assertEquals(Arrays.asList("Night Film"), drawAt(view, 23 * 3600 + 1800));
        // 86400 + 600 is 00:10 on the second day. Night Film stopped at midnight and Early starts
        // only at 00:30, so no name is posted.
        assertEquals(Arrays.asList(), drawAt(view, 86400 + 600));
        assertEquals(Arrays.asList("Early"), drawAt(view, 86400 + 3600));
        assertEquals(Arrays.asList("Late News"), drawAt(view, 22 * 3600 + 60));
    }
}
