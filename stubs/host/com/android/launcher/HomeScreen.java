/*
 * Home-screen stand-in: does the launcher's part for the widget and no more. Run under Robolectric
 * with `mvn -B -q test -Dtest=HomeScreen -Dapps=pkg/Class,... -Dspan=3x2`, it makes the given apps
 * the device's running tasks, places one ProgramMonitorProvider instance, hands the widget's
 * service requests to the task-manager stand-in, sends HOME_RESUME, resizes the widget to the span
 * and prints what the widget then shows. It is not a test; the test command does not run it.
 */
package com.android.launcher;

import android.app.ActivityManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.sec.android.app.controlpanel.service.TaskManagerService;
import com.sec.android.widgetapp.programmonitorwidget.ProgramMonitorProvider;
import com.sec.android.widgetapp.programmonitorwidget.R;
import com.sec.android.widgetapp.programmonitorwidget.taskcloser.TaskCloserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        setRunningApps(app, System.getProperty("apps", ""));
        TaskManagerService taskManager = TaskManagerService.install(app);
        int widgetId = place(app);
        send(app, new Intent("com.sec.android.intent.action.HOME_RESUME"), taskManager);
        String[] span = System.getProperty("span", "2x1").split("x");
        resize(app, widgetId, Integer.parseInt(span[0]), Integer.parseInt(span[1]));

        View view = Shadows.shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        System.out.println("layout: " + app.getResources().getResourceEntryName(
                (Integer) view.getTag(com.android.internal.R.id.widget_frame)));
        System.out.println("number_view: " + text(view, R.id.number_view));
        System.out.println("slide_text_view: " + text(view, R.id.slide_text_view));
        GridView grid = view.findViewById(R.id.running_apps_grid);
        if (grid != null) {
            for (View row : showRows(app, grid)) {
                System.out.println("row: " + text(row, R.id.app_name));
            }
        }
    }

    /** Makes "pkg/Class,..." the device's running tasks, task ids counting from 1. */
    public static void setRunningApps(Context context, String apps) {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        for (String app : apps.split(",")) {
            if (app.isEmpty()) {
                continue;
            }
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.id = tasks.size() + 1;
            task.numRunning = 1;
            task.baseActivity = task.topActivity = ComponentName.unflattenFromString(app);
            tasks.add(task);
        }
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(tasks);
    }

    /**
     * Places one widget instance as the launcher does; Robolectric's AppWidgetManager binds it and
     * sends the provider APPWIDGET_ENABLED (for the first) and APPWIDGET_UPDATE.
     */
    public static int place(Context context) {
        int widgetId = Shadows.shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(ProgramMonitorProvider.class, R.layout.program_monitor_widget);
        ShadowLooper.idleMainLooper();
        return widgetId;
    }

    public static void resize(Context context, int widgetId, int spanX, int spanY) {
        context.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE")
                .putExtra("widgetId", widgetId)
                .putExtra("widgetspanx", spanX)
                .putExtra("widgetspany", spanY));
        ShadowLooper.idleMainLooper();
    }

    /** Sends a broadcast and lets the task-manager service answer the requests it leads to. */
    public static void send(Application app, Intent intent, TaskManagerService taskManager) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        taskManager.serveStartRequests(app);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fills the grid from TaskCloserService's factory, as the host's collection adapter does, and
     * lays it out so each row sits in the grid and its clicks reach the grid's template.
     */
    public static List<View> showRows(Context context, GridView grid) {
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric
                .setupService(TaskCloserService.class)
                .onGetViewFactory(new Intent(context, TaskCloserService.class));
        factory.onCreate();
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                return row.apply(parent.getContext(), parent);
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            rows.add(grid.getChildAt(i));
        }
        return rows;
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
