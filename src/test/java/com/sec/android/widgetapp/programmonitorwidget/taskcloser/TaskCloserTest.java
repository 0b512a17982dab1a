/*
 * Exercises the task closer the 3x2 widget hosts: the end-all button, the rows of the running apps
 * grid, and the ACTION_ITEM broadcasts that open or end one app. Setup resets statics, installs
 * the task manager, sets mail and maps running, and places one widget resized to 3 by 2, which the
 * helpers read. RUNNING_COUNT broadcasts feed the list, and HomeScreen.showRows renders the rows.
 * Clicks return through the provider. A shadow records moveTaskToFront, and force stops are read
 * from the shadow ActivityManager.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.launcher.HomeScreen;
import com.sec.android.app.controlpanel.service.TaskManagerService;
import com.sec.android.widgetapp.programmonitorwidget.ProgramMonitorProvider;
import com.sec.android.widgetapp.programmonitorwidget.R;
import com.sec.android.widgetapp.programmonitorwidget.WidgetState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaskCloserTest.ShadowMoveTaskToFront.class)
public class TaskCloserTest {
    private static final String SERVICE = "com.sec.android.app.controlpanel.service.";
    private static final String MAIL = "com.example.mail";
    private static final String MAPS = "com.example.maps";

    /** Records the task that ActivityManager is asked to bring to front. */
    @Implements(ActivityManager.class)
    public static class ShadowMoveTaskToFront extends ShadowActivityManager {
        /**
         * Static so the test can read it after the code under test calls ActivityManager. -1 means
         * no task was moved, and setUp restores -1 because the value would otherwise carry over
         * between tests.
         */
        static int movedTask = -1;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            movedTask = taskId;
        }
    }

    private Application app;
    private ShadowApplication shadowApp;
    private ActivityManager am;
    private TaskManagerService taskManager;
    /**
     * The widget placed in setUp. Its 3x2 layout holds the grid and both end-all buttons.
     */
    private int id;

    @Before
    public void setUp() {
        WidgetState.reset();
        ShadowMoveTaskToFront.movedTask = -1;
        app = RuntimeEnvironment.getApplication();
        shadowApp = Shadows.shadowOf(app);
        am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        taskManager = TaskManagerService.install(app);
        HomeScreen.setRunningApps(app, MAIL + "/.Inbox," + MAPS + "/.Map");
        id = HomeScreen.place(app);
        HomeScreen.resize(app, id, 3, 2);
    }

    private View view(int viewId) {
        return Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(viewId);
    }

    /**
     * One view per running item, rendered from the grid's adapter by HomeScreen.showRows.
     */
    private List<View> rows() {
        return HomeScreen.showRows(app, (GridView) view(R.id.running_apps_grid));
    }

    private void runningCount(int[] runningId, String[] appName, String[] className) {
        // The count is runningId's length, while packageName always carries three names. With two
        // ids, the third name is a spare.
        app.sendBroadcast(new Intent(SERVICE + "RUNNING_COUNT")
                .putExtra("runningAppsCount", runningId.length)
                .putExtra("runningId", runningId)
                .putExtra("packageName", new String[] {MAIL, MAPS, "com.example.clock"})
                .putExtra("appName", appName)
                .putExtra("className", className));
        ShadowLooper.idleMainLooper();
    }

    private void click(View row, int viewId) {
        row.findViewById(viewId).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void item(int position, boolean end) {
        // Sends ACTION_ITEM directly to the provider, as a row click would. It carries the row
        // position and whether to end the app instead of opening it.
        app.sendBroadcast(new Intent(app, ProgramMonitorProvider.class)
                .setAction("com.sec.android.widgetapp.programmonitorwidget.taskcloser.ACTION_ITEM")
                .putExtra("com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_ITEM_ID", position)
                .putExtra("com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_END", end));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scans from the newest broadcast backwards, so earlier item broadcasts don't interfere.
     * Returns null when no ACTION_ITEM was sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = shadowApp.getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().endsWith("ACTION_ITEM")) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void endAllKillsEveryRunningAppOnTheBoundServiceAndShowsDisabledUntilRefreshed() {
        HomeScreen.send(app, new Intent("com.sec.android.intent.action.HOME_RESUME"), taskManager);
        // HOME_RESUME has bound the service. Running just one main-looper task after the click
        // shows the disabled button with both packages already stopped. Idling the rest of the
        // queue then brings kill_all back.
        view(R.id.kill_all).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).runOneTask();

        assertEquals(View.VISIBLE, view(R.id.disable_kill_all).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.kill_all).getVisibility());
        assertTrue(Shadows.shadowOf(am).isPackageForceStopped(MAIL));
        assertTrue(Shadows.shadowOf(am).isPackageForceStopped(MAPS));

        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(R.id.kill_all).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.disable_kill_all).getVisibility());
    }

    @Test
    public void endAllBindsFirstWhenTheServiceIsNotBound() {
        HomeScreen.send(app, new Intent("com.sec.android.intent.action.HOME_RESUME"), taskManager);
        HomeScreen.send(app, new Intent("com.sec.android.intent.action.HOME_PAUSE"), taskManager);
        // After HOME_PAUSE unbinds, the first task after the click leaves nothing stopped. Both
        // kills happen only once the looper idles and the bind completes.
        view(R.id.kill_all).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(Shadows.shadowOf(am).isPackageForceStopped(MAIL));

        ShadowLooper.idleMainLooper();
        assertTrue(Shadows.shadowOf(am).isPackageForceStopped(MAIL));
        assertTrue(Shadows.shadowOf(am).isPackageForceStopped(MAPS));
    }

    @Test
    public void endAllAfterAnotherInstanceIsDeletedBindsAgain() {
        // As on a device, unbinding doesn't call onServiceDisconnected.
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        // Deleting this second instance unbinds the shared connection without a disconnect
        // callback. A click on the remaining widget must then bind again, leaving one connection,
        // before mail is stopped.
        int other = HomeScreen.place(app);
        HomeScreen.send(app, new Intent("com.sec.android.intent.action.HOME_RESUME"), taskManager);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, other));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowApp.getBoundServiceConnections().isEmpty());

        view(R.id.kill_all).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowApp.getBoundServiceConnections().size());
        assertTrue(Shadows.shadowOf(am).isPackageForceStopped(MAIL));
    }

    @Test
    public void eachRowShowsItsThumbnailAndLabelAndCarriesItsFillInIntents() {
        ApplicationInfo mail = new ApplicationInfo();
        mail.packageName = MAIL;
        mail.nonLocalizedLabel = "Mail";
        android.content.pm.PackageInfo installed = new android.content.pm.PackageInfo();
        installed.packageName = MAIL;
        installed.applicationInfo = mail;
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        // Mail is installed with the label Mail, so its row shows that label rather than the
        // broadcast's Mail app. Maps is not installed and keeps Maps app.
        pm.installPackage(installed);
        runningCount(new int[] {1, 2, 3}, new String[] {"Mail app", "Maps app", "Clock app"},
                new String[] {MAIL + ".Inbox", MAPS + ".Map", null});

        List<View> rows = rows();
        assertEquals(3, rows.size());
        assertEquals("Mail", ((TextView) rows.get(0).findViewById(R.id.app_name)).getText().toString());
        assertEquals("Maps app", ((TextView) rows.get(1).findViewById(R.id.app_name)).getText().toString());
        BitmapDrawable thumbnail =
                (BitmapDrawable) ((ImageView) rows.get(0).findViewById(R.id.app_icon)).getDrawable();
        // Mail's row icon must be a bitmap reading 0xff505050 at its top-left pixel.
        assertEquals(0xff505050, thumbnail.getBitmap().getPixel(0, 0));

        // An icon tap fills in row position 1 without EXTRA_END. The row's end button fills in the
        // same position with EXTRA_END true.
        click(rows.get(1), R.id.app_icon);
        Intent item = lastBroadcast();
        assertEquals(1, item.getIntExtra(
                "com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_ITEM_ID", -1));
        assertFalse(item.hasExtra("com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_END"));

        click(rows.get(1), R.id.app_kill);
        item = lastBroadcast();
        assertEquals(1, item.getIntExtra(
                "com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_ITEM_ID", -1));
        assertTrue(item.getBooleanExtra(
                "com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_END", false));
        // The clock row has a null class name, and its icon gets no click listener.
        assertFalse(rows.get(2).findViewById(R.id.app_icon).hasOnClickListeners());
    }

    @Test
    public void aRowTapBringsItsTaskToFrontOrStartsItsClassAndItsEndButtonKillsItsPackage() {
        // Row 0 has task id 7, so a tap moves that task to front. Row 1 has id -1, so its class is
        // started as an activity instead. Ending row 1 stops maps only.
        runningCount(new int[] {7, -1}, new String[] {"Mail", "Maps"},
                new String[] {MAIL + ".Inbox", MAPS + ".Map"});
        List<View> rows = rows();

        click(rows.get(0), R.id.app_icon);
        assertEquals(7, ShadowMoveTaskToFront.movedTask);

        click(rows.get(1), R.id.app_icon);
        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(MAPS, started.getComponent().getPackageName());
        assertEquals(MAPS + ".Map", started.getComponent().getClassName());

        click(rows.get(1), R.id.app_kill);
        assertTrue(Shadows.shadowOf(am).isPackageForceStopped(MAPS));
        assertFalse(Shadows.shadowOf(am).isPackageForceStopped(MAIL));
    }

    @Test
    public void anItemOutsideTheListIsIgnored() {
        // With one item, positions 1 and -1 are both outside the list. Neither moves a task,
        // starts an activity or stops a package.
        runningCount(new int[] {7}, new String[] {"Mail"}, new String[] {MAIL + ".Inbox"});
        item(1, false);
        item(-1, true);
        assertEquals(-1, ShadowMoveTaskToFront.movedTask);
        assertNull(shadowApp.getNextStartedActivity());
        assertFalse(Shadows.shadowOf(am).isPackageForceStopped(MAIL));
    }

    @Test
    public void resetListKeepsNoMoreItemsThanItsShortestArray() {
        TaskCloserActivity closer = new TaskCloserActivity(app);
        Intent intent = new Intent()
                .putExtra("runningAppsCount", 5)
                .putExtra("runningId", new int[] {1, 2, 3, 4})
                .putExtra("packageName", new String[] {"a", "b", "c", "d", "e", "f"})
                .putExtra("appName", new String[] {"A", "B", "C"})
                .putExtra("className", new String[] {"a.A", "b.B", "c.C", "d.D"});
        // The count is 5, but appName has only 3 entries, so 3 items are made, the third named C.
        closer.resetList(app, intent);
        assertEquals(3, TaskCloserActivity.mRunningItems.size());
        assertEquals("C", TaskCloserActivity.mRunningItems.get(2).appName);

        // A negative count gives an empty list. With count 2 but a null className array, the list
        // is also empty.
        closer.resetList(app, intent.putExtra("runningAppsCount", -1));
        assertEquals(0, TaskCloserActivity.mRunningItems.size());

        closer.resetList(app, intent.putExtra("runningAppsCount", 2).putExtra("className", (String[]) null));
        assertEquals(0, TaskCloserActivity.mRunningItems.size());
    }
}
