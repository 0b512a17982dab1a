/*
 * Drives the program monitor widget end to end under Robolectric. A HomeScreen helper places and
 * resizes instances, and home events and service broadcasts reach the provider. The assertions
 * then read back what each widget id was inflated with, along with the shared preferences and the
 * service starts, binds and stops the shadow application recorded. Every test begins from
 * WidgetState.reset and a freshly installed TaskManagerService, which the send helper passes along
 * with home events. Broadcasts are followed by idling the main looper, so the provider's work has
 * run before anything is checked.
 */
package com.sec.android.widgetapp.programmonitorwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.HomeScreen;
import com.sec.android.app.controlpanel.service.TaskManagerService;
import com.sec.android.widgetapp.programmonitorwidget.taskcloser.TaskCloserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Prefix shared by the service's action names, joined with suffixes such as REMOTE_SERVICE,
     * CHECK_PROCESS or RUNNING_COUNT.
     */
    private static final String SERVICE = "com.sec.android.app.controlpanel.service.";

    private Application app;
    private ShadowApplication shadowApp;
    private TaskManagerService taskManager;

    @Before
    public void setUp() {
        WidgetState.reset();
        app = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(app);
        taskManager = TaskManagerService.install(app);
    }

    /**
     * Looked up on each call rather than cached, because later updates within a test must be read
     * from the views the widget currently shows.
     */
    private View view(int widgetId) {
        return Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    /**
     * Names the layout resource the instance was inflated from, read from the tag kept under the
     * widget_frame id. For example, a 3x2 instance yields program_monitor_widget_3x2.
     */
    private String layout(int widgetId) {
        return app.getResources().getResourceEntryName(
                (Integer) view(widgetId).getTag(com.android.internal.R.id.widget_frame));
    }

    private TextView text(int widgetId, int viewId) {
        return view(widgetId).findViewById(viewId);
    }

    /** The colour of the CPU step image the widget shows, and its width. */
    private String image(int widgetId) {
        return describe(((ImageView) view(widgetId).findViewById(R.id.image_noti)).getDrawable());
    }

    private String imageOf(int drawableId) {
        return describe(app.getDrawable(drawableId));
    }

    /**
     * Identifies a bitmap drawable by its top-left pixel in hex and its width, joined by a slash.
     * Two images compare equal only when both match, which tells the 2x1 step images from the
     * wider ones.
     */
    private static String describe(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return Integer.toHexString(bitmap.getPixel(0, 0)) + "/" + bitmap.getWidth();
    }

    /**
     * Routes a home event through HomeScreen together with the installed task manager. The
     * broadcast helper below goes through the application directly instead.
     */
    private void send(Intent intent) {
        HomeScreen.send(app, intent, taskManager);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers and any messages they posted before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A null level sends cpu_warning false, which ends a warning. Any other string, unknown ones
     * included, sends cpu_warning true with that level.
     */
    private void warn(String level) {
        broadcast(new Intent(SERVICE + "CPU_USAGE_WARN").putExtra("cpu_warning", level != null)
                .putExtra("cpu_warning_level", level).putExtra("cpu_warning_msg", "busy"));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Drains every started-service intent recorded so far and returns the last one carrying
     * startBroadcastResponse, or null if none did. Because the queue is drained, a later call sees
     * only requests made after this one. That is why some tests call it once just to clear earlier
     * requests.
     */
    private Intent nextServiceRequest() {
        Intent request;
        Intent last = null;
        while ((request = shadowApp.getNextStartedService()) != null) {
            if (request.hasExtra("startBroadcastResponse")) {
                last = request;
            }
        }
        return last;
    }

    @Test
    public void placingTheWidgetEnablesItStartsTheServiceAndPushesThe2x1Views() {
        int id = HomeScreen.place(app);

        // Placement sets WidgetEnabled to 2. The removal test shows it falling to 1 once the
        // widget is disabled.
        assertEquals(2, prefs("PrefWidgetEnabled").getInt("WidgetEnabled", 0));
        Intent request = nextServiceRequest();
        assertEquals(SERVICE + "REMOTE_SERVICE", request.getAction());
        assertTrue(request.getBooleanExtra("startBroadcastResponse", false));
        // A new instance is stored with spans of 1 by 1, yet it gets the plain
        // program_monitor_widget layout and the 2x1 step-one image.
        assertEquals(1, prefs("ProgramMonitorWidgetSizeX").getInt("" + id, -1));
        assertEquals(1, prefs("ProgramMonitorWidgetSizeY").getInt("" + id, -1));
        assertEquals("program_monitor_widget", layout(id));
        assertEquals("0", text(id, R.id.number_view).getText().toString());
        assertEquals(app.getString(R.string.running_programs),
                text(id, R.id.slide_text_view).getText().toString());
        assertEquals(imageOf(R.drawable.widget_cpu_step_01_2x1), image(id));
        // A click listener on the main layout shows the tap intent was attached. The tap test
        // follows it through.
        assertTrue(view(id).findViewById(R.id.program_monitor_layout).hasOnClickListeners());
    }

    @Test
    public void resizingStoresTheSpansAndPushesTheMatchingLayout() {
        int id = HomeScreen.place(app);
        HomeScreen.resize(app, id, 3, 2);

        assertEquals(3, prefs("ProgramMonitorWidgetSizeX").getInt("" + id, -1));
        assertEquals(2, prefs("ProgramMonitorWidgetSizeY").getInt("" + id, -1));
        assertEquals("program_monitor_widget_3x2", layout(id));
        // no_apps is GONE for this 3x2 instance, while the next test's 4x3 instance shows it
        // VISIBLE although both use the 3x2 layout.
        assertEquals(View.GONE, view(id).findViewById(R.id.no_apps).getVisibility());
    }

    @Test
    public void eachInstanceGetsTheLayoutOfItsOwnSpan() {
        int small = HomeScreen.place(app);
        int wide = HomeScreen.place(app);
        int tall = HomeScreen.place(app);
        HomeScreen.resize(app, small, 2, 1);
        HomeScreen.resize(app, wide, 3, 1);
        HomeScreen.resize(app, tall, 4, 3);

        assertEquals("program_monitor_widget", layout(small));
        assertEquals("program_monitor_widget_3x1", layout(wide));
        assertEquals("program_monitor_widget_3x2", layout(tall));
        assertEquals(View.VISIBLE, view(tall).findViewById(R.id.no_apps).getVisibility());
    }

    @Test
    public void aResizeChangesOnlyTheSpansThatAreAlreadyStored() {
        int id = HomeScreen.place(app);
        // With the Y entry removed, a resize writes only the keys that exist: X becomes 3, Y stays
        // absent (read as -1), and the layout chosen is 3x1.
        prefs("ProgramMonitorWidgetSizeY").edit().remove("" + id).commit();
        HomeScreen.resize(app, id, 3, 2);

        assertEquals(3, prefs("ProgramMonitorWidgetSizeX").getInt("" + id, -1));
        assertEquals(-1, prefs("ProgramMonitorWidgetSizeY").getInt("" + id, -1));
        assertEquals("program_monitor_widget_3x1", layout(id));

        // With X removed as well, nothing is written back, and the 3x1 layout still results.
        prefs("ProgramMonitorWidgetSizeX").edit().remove("" + id).commit();
        HomeScreen.resize(app, id, 3, 2);
        assertEquals(-1, prefs("ProgramMonitorWidgetSizeX").getInt("" + id, -1));
        assertEquals("program_monitor_widget_3x1", layout(id));
    }

    @Test
    public void theRunningCountAndListShowAndADropToZeroRestoresTheDefaults() {
        // Running apps are set before placement, so the HOME_RESUME sent through the task manager
        // fills both the count and mRunningItems in the order given, each item with an icon.
        HomeScreen.setRunningApps(app, "com.example.mail/.Inbox,com.example.maps/.Map");
        int id = HomeScreen.place(app);
        HomeScreen.resize(app, id, 3, 2);
        send(new Intent("com.sec.android.intent.action.HOME_RESUME"));

        assertEquals("2", text(id, R.id.number_view).getText().toString());
        assertEquals(2, TaskCloserActivity.mRunningItems.size());
        assertEquals("com.example.mail", TaskCloserActivity.mRunningItems.get(0).packageName);
        assertNotNull(TaskCloserActivity.mRunningItems.get(0).icon);
        // With items present, kill_all shows and its disabled twin is hidden.
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.kill_all).getVisibility());
        assertEquals(View.INVISIBLE, view(id).findViewById(R.id.disable_kill_all).getVisibility());

        // A level2 warning is raised before the list empties. The checks below show that a drop to
        // zero still gives the normal text colour and step-one image. At 3x2 the image used is the
        // one without the _2x1 suffix.
        warn("level2");
        HomeScreen.setRunningApps(app, "");
        send(new Intent("com.sec.android.intent.action.HOME_RESUME"));

        assertEquals("0", text(id, R.id.number_view).getText().toString());
        assertEquals(app.getColor(R.color.program_monitor_slide_text_color_normal),
                text(id, R.id.slide_text_view).getCurrentTextColor());
        assertEquals(imageOf(R.drawable.widget_cpu_step_01), image(id));
        assertEquals(View.INVISIBLE, view(id).findViewById(R.id.kill_all).getVisibility());
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.disable_kill_all).getVisibility());
    }

    @Test
    public void aCpuWarningShowsItsLevelAndItsEndRestoresColoursThatFollowTheCount() {
        HomeScreen.setRunningApps(app, "com.example.mail/.Inbox");
        int id = HomeScreen.place(app);
        send(new Intent("com.sec.android.intent.action.HOME_RESUME"));

        // With one app running, level1 gives the noti_2 text and the step-two image. Ending the
        // warning gives noti_1 rather than the normal colour, because the colour follows the
        // count, which is 1 here.
        warn("level1");
        assertEquals(app.getColor(R.color.program_monitor_slide_text_color_noti_2),
                text(id, R.id.slide_text_view).getCurrentTextColor());
        assertEquals(imageOf(R.drawable.widget_cpu_step_02_2x1), image(id));

        warn(null);
        assertEquals(app.getColor(R.color.program_monitor_slide_text_color_noti_1),
                text(id, R.id.slide_text_view).getCurrentTextColor());
        assertEquals(imageOf(R.drawable.widget_cpu_step_01_2x1), image(id));
    }

    @Test
    public void eachWarningLevelHasItsColoursAndImagesOnEveryLayout() {
        int small = HomeScreen.place(app);
        int wide = HomeScreen.place(app);
        HomeScreen.resize(app, wide, 3, 1);
        // Each row holds a level, the number colour, the slide text colour, the 2x1 image and the
        // 3x1 image, as resource ids in strings so one array can carry them. level2 uses noti_3
        // for both texts. An unrecognised level gets noti_1 and the step-one images.
        String[][] levels = {
            {"level1", "" + R.color.program_monitor_number_text_color,
                "" + R.color.program_monitor_slide_text_color_noti_2,
                "" + R.drawable.widget_cpu_step_02_2x1, "" + R.drawable.widget_cpu_step_02},
            {"level2", "" + R.color.program_monitor_slide_text_color_noti_3,
                "" + R.color.program_monitor_slide_text_color_noti_3,
                "" + R.drawable.widget_cpu_step_03_2x1, "" + R.drawable.widget_cpu_step_03},
            {"other", "" + R.color.program_monitor_number_text_color,
                "" + R.color.program_monitor_slide_text_color_noti_1,
                "" + R.drawable.widget_cpu_step_01_2x1, "" + R.drawable.widget_cpu_step_01},
        };
        for (String[] level : levels) {
            warn(level[0]);
            for (int id : new int[] {small, wide}) {
                // The level name is the assertion message, so a failure names its row.
                assertEquals(level[0], app.getColor(Integer.parseInt(level[1])),
                        text(id, R.id.number_view).getCurrentTextColor());
                assertEquals(level[0], app.getColor(Integer.parseInt(level[2])),
                        text(id, R.id.slide_text_view).getCurrentTextColor());
            }
            assertEquals(level[0], imageOf(Integer.parseInt(level[3])), image(small));
            assertEquals(level[0], imageOf(Integer.parseInt(level[4])), image(wide));
        }
    }

    @Test
    public void homeResumeRestoresTheStateAfterARestartAndPauseStopsAndUnbinds() {
        int id = HomeScreen.place(app);
        // Clears the placement's own request, so the check below sees only the one HOME_RESUME
        // makes.
        nextServiceRequest();
        // Resetting the statics after placement imitates a process restart. HOME_RESUME must then
        // start the service, bind exactly once and reattach the click intent.
        WidgetState.reset();
        broadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));

        assertTrue(nextServiceRequest().getBooleanExtra("startBroadcastResponse", false));
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        assertTrue(view(id).findViewById(R.id.program_monitor_layout).hasOnClickListeners());

        // HOME_PAUSE requests the service with startBroadcastResponse false and unbinds the one
        // connection.
        broadcast(new Intent("com.sec.android.intent.action.HOME_PAUSE"));
        assertFalse(nextServiceRequest().getBooleanExtra("startBroadcastResponse", true));
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());
    }

    @Test
    public void anUpdateAfterARotationIsPushedOnTheNextHomeResume() {
        HomeScreen.setRunningApps(app, "com.example.mail/.Inbox,com.example.maps/.Map");
        HomeScreen.place(app);
        send(new Intent("com.sec.android.intent.action.HOME_RESUME"));
        // After rotating to 90 degrees, a second instance is created directly through the shadow
        // manager. It shows 0 until the next HOME_RESUME pushes the count of 2.
        Shadows.shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        int id = Shadows.shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(ProgramMonitorProvider.class, R.layout.program_monitor_widget);
        assertEquals("0", text(id, R.id.number_view).getText().toString());

        broadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
        assertEquals("2", text(id, R.id.number_view).getText().toString());
    }

    @Test
    public void serviceHandshakesRestartResumeAndReloadTheWidget() {
        int id = HomeScreen.place(app);
        nextServiceRequest();
        WidgetState.reset();
        // Statics and the enabled flag are both cleared. CHECK_PROCESS must then set WidgetEnabled
        // back to 2, restart the service and reattach the click intent.
        prefs("PrefWidgetEnabled").edit().clear().commit();
        broadcast(new Intent(SERVICE + "CHECK_PROCESS"));
        assertEquals(2, prefs("PrefWidgetEnabled").getInt("WidgetEnabled", 0));
        assertTrue(nextServiceRequest().getBooleanExtra("startBroadcastResponse", false));
        assertTrue(view(id).findViewById(R.id.program_monitor_layout).hasOnClickListeners());

        // A second CHECK_PROCESS makes no request, while TASKMANAGER_STARTED does.
        broadcast(new Intent(SERVICE + "CHECK_PROCESS"));
        assertNull(nextServiceRequest());
        broadcast(new Intent(SERVICE + "TASKMANAGER_STARTED"));
        assertTrue(nextServiceRequest().getBooleanExtra("startBroadcastResponse", false));

        // With a level2 warning raised and no apps running, a locale change followed by
        // RUNNING_COUNT redraws the slide text in the normal colour with the running programs
        // label.
        warn("level2");
        broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        broadcast(new Intent(SERVICE + "RUNNING_COUNT"));
        assertEquals(app.getColor(R.color.program_monitor_slide_text_color_normal),
                text(id, R.id.slide_text_view).getCurrentTextColor());
        assertEquals(app.getString(R.string.running_programs),
                text(id, R.id.slide_text_view).getText().toString());
    }

    @Test
    public void aResizeThatRebuiltTheViewsMakesTheNextCheckProcessRestart() {
        int id = HomeScreen.place(app);
        // The statics are reset before the queue is drained. The 3x1 resize after the reset sends
        // no request by itself. Only the following CHECK_PROCESS restarts the service, and only
        // once.
        WidgetState.reset();
        nextServiceRequest();
        HomeScreen.resize(app, id, 3, 1);
        assertNull(nextServiceRequest());

        broadcast(new Intent(SERVICE + "CHECK_PROCESS"));
        assertTrue(nextServiceRequest().getBooleanExtra("startBroadcastResponse", false));
        broadcast(new Intent(SERVICE + "CHECK_PROCESS"));
        assertNull(nextServiceRequest());
    }

    @Test
    public void tappingTheWidgetChecksTheProcessAndOpensTheJobManager() {
        int id = HomeScreen.place(app);
        // Placement's broadcasts are cleared so the index below counts only broadcasts sent after
        // the click. CHECK_PROCESS is expected second.
        shadowApp.clearBroadcastIntents();
        view(id).findViewById(R.id.program_monitor_layout).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("com.sec.minimode.taskcloser.CHECK_PROCESS",
                shadowApp.getBroadcastIntents().get(1).getAction());
        // The tap also opens JobManagerActivity with monitor_widget_start true.
        Intent opened = shadowApp.getNextStartedActivity();
        assertEquals("com.sec.android.app.controlpanel.activity.JobManagerActivity",
                opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("monitor_widget_start", false));
    }

    @Test
    public void removingTheWidgetDropsItsSizesAndDisablingKeepsItDown() {
        int first = HomeScreen.place(app);
        int second = HomeScreen.place(app);
        broadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
        // Deleting the first of two instances drops only its two size entries and unbinds the one
        // connection.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));

        assertFalse(prefs("ProgramMonitorWidgetSizeX").contains("" + first));
        assertFalse(prefs("ProgramMonitorWidgetSizeY").contains("" + first));
        assertTrue(prefs("ProgramMonitorWidgetSizeX").contains("" + second));
        assertEquals(1, shadowApp.getUnboundServiceConnections().size());

        // Disabling empties both size files, sets WidgetEnabled to 1 and stops REMOTE_SERVICE.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertTrue(prefs("ProgramMonitorWidgetSizeX").getAll().isEmpty());
        assertTrue(prefs("ProgramMonitorWidgetSizeY").getAll().isEmpty());
        assertEquals(1, prefs("PrefWidgetEnabled").getInt("WidgetEnabled", 0));
        assertEquals(SERVICE + "REMOTE_SERVICE", shadowApp.getNextStoppedService().getAction());

        // After disabling, neither HOME_RESUME nor TASKMANAGER_STARTED starts the service again.
        nextServiceRequest();
        broadcast(new Intent("com.sec.android.intent.action.HOME_RESUME"));
        broadcast(new Intent(SERVICE + "TASKMANAGER_STARTED"));
        assertNull(nextServiceRequest());
    }
}
