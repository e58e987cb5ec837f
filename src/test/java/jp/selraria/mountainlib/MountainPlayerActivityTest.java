/*
 * Robolectric tests of the launcher activity MountainPlayerActivity, which hosts the player view
 * and reports the visible display frame to a named receiver. Each test launches the activity
 * through the manifest and then drives the display frame, the player's layout, configuration
 * changes, window focus and the status-bar call. It then checks window flags, the stored frame,
 * and how many receiver messages were logged under the tag UnitySendMessage. The display frame is
 * one static rectangle read through the shadowed Display, so a test must set it before the step
 * that reads it.
 */
package jp.selraria.mountainlib;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * At 3 pixels per dp, the qualifiers give a 1080x1920 pixel screen, which matches the frames the
 * tests set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = MountainPlayerActivityTest.StatusBarDisplay.class)
public class MountainPlayerActivityTest {
    /** A 1080x1920 device with a status bar: the visible display frame is the one the test sets. */
    @Implements(Display.class)
    public static class StatusBarDisplay extends ShadowDisplay {
        static final Rect FRAME = new Rect();

        @Implementation
        protected void getRectSize(Rect outRect) {
            // Copies the value into the caller's rectangle, so changing that rectangle leaves
            // FRAME untouched.
            outRect.set(FRAME);
        }
    }

    @Before
    public void statusBarOf72() {
        // A top of 72 leaves a 72-pixel status bar above a 1080x1920 frame.
        StatusBarDisplay.FRAME.set(0, 72, 1080, 1920);
    }

    /** Starts the manifest's launcher activity as Android does. */
    private static ActivityController<MountainPlayerActivity> launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Fails at once if the manifest's launcher entry is some other activity.
        assertEquals(MountainPlayerActivity.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        // setup() runs create, start, resume and visible, so the window and player exist before
        // any assertion.
        return Robolectric.buildActivity(MountainPlayerActivity.class, main).setup();
    }

    private static View player(MountainPlayerActivity activity) {
        // The player is the first child of the content frame, where the activity placed it as its
        // content.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Object systemUiListener(View player) {
        // Reads View's private listener fields by reflection so a test can compare the registered
        // listener by identity.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(player, "mListenerInfo"), "mOnSystemUiVisibilityChangeListener");
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
        return messages;
    }

    private static int sent() {
        // Each message sent to the receiver writes one log entry, so this counts the messages sent
        // so far in the test.
        return logs("UnitySendMessage").size();
    }

    private static Rect frame(MountainPlayerActivity a) {
        // Checks that the width and height getters agree with the edges before the edges are
        // compared.
        assertEquals(a.DisplayFrameRight() - a.DisplayFrameLeft(), a.DisplayFrameWidth());
        assertEquals(a.DisplayFrameBottom() - a.DisplayFrameTop(), a.DisplayFrameHeight());
        return new Rect(a.DisplayFrameLeft(), a.DisplayFrameTop(), a.DisplayFrameRight(), a.DisplayFrameBottom());
    }

    @Test
    public void launcherActivityStartsWithPlayerAndCutoutMode() {
        MountainPlayerActivity activity = launch().get();

        assertEquals(LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertTrue(player(activity) instanceof UnityPlayer);
        assertEquals(0xFF1E88E5, activity.getResources().getColor(R.color.colorStatusBar, activity.getTheme()));
    }

    @Test
    public void pollStoresFrameAndReceiverHearsOfEachChange() {
        StatusBarDisplay.FRAME.set(0, 0, 1080, 1920);
        ActivityController<MountainPlayerActivity> controller = launch();
        MountainPlayerActivity activity = controller.get();
        activity.SetUnityReceiver("Receiver", "OnFrame");
        // Before any poll the stored frame equals an empty Rect, and setting the receiver sent
        // nothing.
        assertEquals(new Rect(), frame(activity));
        assertEquals(0, sent());
        // Places the player at (24, 96) so the poll has a known screen location to store.
        player(activity).layout(24, 96, 1080, 1920);

        StatusBarDisplay.FRAME.set(0, 72, 1080, 1920);
        // Advancing the main looper 150 ms lets a scheduled poll run; it sees the frame change and
        // sends exactly one message.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals(List.of("Receiver.OnFrame(Dummy)"), logs("UnitySendMessage"));
        assertEquals(StatusBarDisplay.FRAME, frame(activity));
        assertArrayEquals(new int[] {24, 96}, new int[] {activity.LeftLocationOnScreen(), activity.TopLocationOnScreen()});

        // With an empty object name nothing is sent; setting the named receiver again sends one
        // message.
        activity.SetUnityReceiver("", "OnFrame");
        assertEquals(1, sent());
        activity.SetUnityReceiver("Receiver", "OnFrame");
        assertEquals(2, sent());

        StatusBarDisplay.FRAME.set(0, 72, 1920, 1080);
        Configuration rotated = new Configuration(activity.getResources().getConfiguration());
        rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
        rotated.screenWidthDp = 640;
        rotated.screenHeightDp = 360;
        // The rotated frame swaps width and height; the same instance survives the change, and one
        // message reports the new frame.
        controller.configurationChange(rotated);
        assertSame(activity, controller.get());
        assertEquals(3, sent());
        assertEquals(StatusBarDisplay.FRAME, frame(activity));

        // An equal configuration sends nothing.
        controller.configurationChange(new Configuration(rotated));
        assertEquals(3, sent());

        StatusBarDisplay.FRAME.set(0, 0, 1080, 1920);
        controller.windowFocusChanged(true);
        assertEquals(3, sent());
        // The focus change sends nothing here, and the stored frame keeps the landscape value.
        assertEquals(new Rect(0, 72, 1920, 1080), frame(activity));
    }

    @Test
    public void showStatusBarSetsFlagsAndListensOnce() {
        MountainPlayerActivity activity = launch().get();
        View player = player(activity);
        activity.SetUnityReceiver("Receiver", "OnFrame");
        // Translucent status lets the test see ShowStatusBar clear it; keep-screen-on checks that
        // unrelated flags survive.
        activity.getWindow().addFlags(FLAG_TRANSLUCENT_STATUS | FLAG_KEEP_SCREEN_ON);

        activity.ShowStatusBar();
        int shown = FLAG_KEEP_SCREEN_ON | FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | FLAG_FORCE_NOT_FULLSCREEN;
        // Masking with shown plus translucent checks in one comparison that the three flags are
        // set and translucent is clear.
        assertEquals(shown, activity.getWindow().getAttributes().flags & (shown | FLAG_TRANSLUCENT_STATUS));
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, player.getSystemUiVisibility());
        assertTrue(logs("Unity Native").contains("ShowStatusBar()"));
        assertEquals(2, sent());

        Object listener = systemUiListener(player);
        activity.ShowStatusBar();
        // A second ShowStatusBar keeps the same listener, so the listener is registered only once.
        assertSame(listener, systemUiListener(player));

        activity.getWindow().clearFlags(FLAG_FORCE_NOT_FULLSCREEN);
        player.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Simulates the system hiding the status bar; the listener restores force-not-fullscreen
        // and layout-stable and sends two messages, taking the count from 2 to 4.
        player.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertTrue((activity.getWindow().getAttributes().flags & FLAG_FORCE_NOT_FULLSCREEN) != 0);
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, player.getSystemUiVisibility());
        assertEquals(4, sent());
    }

    @Test
    public void layoutChangeSwitchesStatusBarDrawing() {
        MountainPlayerActivity activity = launch().get();
        View player = player(activity);
        activity.ShowStatusBar();
        int drawing = FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | FLAG_LAYOUT_NO_LIMITS;

        // Neither the view below the frame top nor the frame ending below the view: nothing changes.
        player.layout(0, 0, 1080, 1920);
        // The player spans 0 to 1920 and the frame spans 72 to 1920, so ShowStatusBar's flags
        // stand: the background is drawn and no-limits is off.
        assertEquals(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, activity.getWindow().getAttributes().flags & drawing);
        assertFalse(activity.IsUseWindowBackground());

        // The view starts below the frame top: the window background takes over.
        player.layout(0, 96, 1080, 1920);
        // The player's top of 96 lies below the frame top of 72, so both drawing flags are
        // cleared.
        assertEquals(0, activity.getWindow().getAttributes().flags & drawing);
        // The decor background becomes colorStatusBar, the same colour checked at launch.
        assertEquals(0xFF1E88E5, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertTrue(activity.IsUseWindowBackground());

        // The frame ends below the view: system bar drawing comes back, the background clear.
        player.layout(0, 0, 1080, 1800);
        // The frame bottom of 1920 lies below the player bottom of 1800, so both flags are set and
        // the background turns transparent.
        assertEquals(drawing, activity.getWindow().getAttributes().flags & drawing);
        assertEquals(0, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertFalse(activity.IsUseWindowBackground());
    }

    @Test
    public void focusSetsAdjustNothingAndRereadsFrame() {
        ActivityController<MountainPlayerActivity> controller = launch();
        MountainPlayerActivity activity = controller.get();
        activity.SetUnityReceiver("Receiver", "OnFrame");
        // Starting from adjust-resize shows that focus overwrites the adjust bits.
        activity.getWindow().setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);

        StatusBarDisplay.FRAME.set(0, 72, 1080, 1200);
        controller.windowFocusChanged(true);
        // The mask isolates the adjust bits from the rest of softInputMode.
        assertEquals(SOFT_INPUT_ADJUST_NOTHING, activity.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_ADJUST);
        assertEquals(StatusBarDisplay.FRAME, frame(activity));
        // The shortened frame, with its bottom at 1200, is stored and brings the message count to
        // 2.
        assertEquals(2, sent());
    }
}
