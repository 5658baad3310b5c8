/*
 * Drives GoalObserverActivity with five .avi clips and one motion .mp4 in the ScreenHost folder.
 * The newest clip plays in CameraFresh and the next three in the grid, the Next button moves the
 * grid one clip older, and a tap on a grid clip opens LargeViewActivity with that clip. An
 * MSGRECVD broadcast makes the screen reload, so a clip added later becomes the large one.
 */
package ru.tallevik.goalmobile2s;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoalObserverActivityTest {

    /**
     * Names differ only in the minute digit, so name order is time order; minute must stay within
     * 0 to 9.
     */
    private static String avi(int minute) {
        return new File(ScreenHost.dir(), "26-12-17-07-0" + minute + "-00.avi").getAbsolutePath();
    }

    /**
     * A clip that is loaded but not playing counts as null, so the comparisons check that each
     * view plays.
     */
    private static String playing(VideoView v) {
        return v.isPlaying() ? shadowOf(v).getVideoURIString() : null;
    }

    @Test
    public void newestClipPlaysLargeOlderOnesInTheGridShiftedByTheButtons() throws Exception {
        ScreenHost.host(TestHosts.freePort());
        for (int m = 0; m < 5; m++)
            Files.copy(new File("stubs/events", ScreenHost.MOTION + ".mp4").toPath(), new File(avi(m)).toPath());
        Files.copy(new File("stubs/events", ScreenHost.MOTION + ".mp4").toPath(), new File(ScreenHost.dir(), ScreenHost.MOTION + ".mp4").toPath());
        ActivityController<GoalObserverActivity> c = Robolectric.buildActivity(GoalObserverActivity.class,
                new Intent(ScreenHost.app(), GoalObserverActivity.class)).setup();
        GoalObserverActivity a = c.get();
        // Posted setup work runs before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(avi(4), playing(a.findViewById(R.id.CameraFresh)));
        ViewGroup grid = a.findViewById(R.id.CameraGridIcon);
        // The grid holds the three clips after the newest, newest first.
        assertEquals(List.of(avi(3), avi(2), avi(1)), grid(grid));

        ScreenHost.byText(grid.getRootView(), a.getString(R.string.ui_next)).performClick();
        assertEquals(List.of(avi(2), avi(1), avi(0)), grid(grid));
        VideoView first = (VideoView) grid.getChildAt(0);
        // false makes this a tap, not a long press; the first grid clip now is avi(2).
        ScreenHost.press(first, first, false);
        Intent large = shadowOf(a).getNextStartedActivity();
        assertEquals(LargeViewActivity.class.getName(), large.getComponent().getClassName());
        assertEquals(avi(2), large.getStringExtra("cam"));

        // a new clip's message: its refresh is posted, then the screen pauses before it runs
        Files.copy(new File("stubs/events", ScreenHost.MOTION + ".mp4").toPath(), new File(avi(5)).toPath());
        ScreenHost.app().sendBroadcast(new Intent("ru.tallevik.goalmobile2s.MSGRECVD"));
        ScreenHost.idle();
        ScreenHost.posted();
        c.pause();
        ScreenHost.idle();
        // The refresh posted before the pause still takes effect, so the new clip plays.
        assertEquals(avi(5), playing(a.findViewById(R.id.CameraFresh)));
    }

    private static List<String> grid(ViewGroup grid) {
        List<String> clips = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
            clips.add(playing((VideoView) grid.getChildAt(i)));
        return clips;
    }
}
