/*
 * Drives a home-screen widget that shows how many apps are running and a CPU warning level, in
 * three layouts chosen per instance by its stored size. Broadcasts enter through onReceive, which
 * branches on the action: lifecycle and home resume/pause events persist an enabled state and
 * start or stop the control-panel service, resize events record per-widget spans, and service
 * broadcasts carry the running count and warning level. All instances share three static
 * RemoteViews that are edited in place and then pushed by updateWidget, which picks a layout per
 * widget from mSpanMapX/mSpanMapY. These maps mirror the ProgramMonitorWidgetSizeX/Y preference
 * files. State is kept in static fields so it outlives a single broadcast; when it is found
 * missing, init or forceRestart rebuilds it. Every intent is finally handed to the shared
 * TaskCloserActivity object.
 */
package com.sec.android.widgetapp.programmonitorwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.secutil.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.sec.android.widgetapp.programmonitorwidget.taskcloser.TaskCloserActivity;
import com.sec.android.widgetapp.programmonitorwidget.taskcloser.TaskCloserService;

import java.util.HashMap;
import java.util.Map;

/**
 * Supports resize and broadcasts intents for updating the contents of area.
 */

public class ProgramMonitorProvider extends AppWidgetProvider {

    /**
     * Refreshed from AppWidgetManager at the start of onReceive and of updateWidget, so it always
     * reflects the instances bound at that moment rather than an older list.
     */
    private int[] appWidgetIds;
    /**
     * Holds the first context this provider sees and is never replaced; init, updateWidget and the
     * service start/stop calls all rely on it being set.
     */
    static Context mCtxt = null;
    static Resources mRes = null;
    /**
     * Reused for every CPU-warning message: it is cleared and refilled each time before being
     * attached to a new Message.
     */
    Bundle data = new Bundle();
    static AppWidgetManager appWidgetManager = null;

    private static ProgramMonitorUtil mProgramMonitorUtil = null;
    private static int mNumberView = R.id.number_view;
    private static int mSlideTextView = R.id.slide_text_view;
    private static int mImageNotiView = R.id.image_noti;

    /**
     * Last count received with RUNNING_COUNT; it is read before being overwritten so a drop from
     * non-zero to zero can be detected.
     */
    public static int mRunningCount = 0;
    /**
     * Keys are widget ids written as decimal strings, values are the column (X) and row (Y) spans,
     * and both maps mirror the ProgramMonitorWidgetSizeX/Y preference files. updateWidget reads
     * them to choose each widget's layout.
     */
    public static Map<String,Integer> mSpanMapX = new HashMap<String,Integer>();
    public static Map<String,Integer> mSpanMapY = new HashMap<String,Integer>();

    /**
     * Orientation recorded when the first instance is enabled and compared on each
     * APPWIDGET_UPDATE to detect a rotation.
     */
    private static int mPrevOrientation;
    private static boolean isWarning = false;
    /**
     * Message code for mHandler; both the CPU-warning path and the count-dropped-to-zero path use
     * it.
     */
    private final int PROCESS_CPU_WARNING = 1;
    private static int WIDGET_INIT = 0;
    private static int WIDGET_DISABLED = 1;
    private static int WIDGET_ENABLED = 2;
    /**
     * Tri-state persisted under "WidgetEnabled" in "PrefWidgetEnabled"; a missing preference reads
     * back as 0, which equals WIDGET_INIT.
     */
    private static int isWidgetEnabled = WIDGET_INIT;
    /**
     * Set when a resize broadcast had to rebuild the views itself; the next CHECK_PROCESS then
     * runs forceRestart, which clears it.
     */
    private static boolean isConfiguration = false;
    /**
     * Set when an APPWIDGET_UPDATE arrives after a rotation; the push it skipped is done on the
     * next HOME_RESUME.
     */
    private static boolean mNeedUpdate = false;

    private static TaskCloserActivity mTaskCloser = null;

    /**
     * The one 2x1 layout shared by every instance; mExpandViews3x1 and mExpandViews3x2 below are
     * its wider counterparts. Each change mutates these objects and updateWidget resends them.
     */
    static RemoteViews mViews = null;
    static RemoteViews mExpandViews3x1 = null;
    static RemoteViews mExpandViews3x2 = null;

    /**
     * One intent serves both start and stop: the "startBroadcastResponse" extra is overwritten
     * before each startService call to tell the service which one is meant.
     */
    private Intent serviceIntent =
            new Intent("com.sec.android.app.controlpanel.service.REMOTE_SERVICE");

    /**
     * When true, updateWidget shows the disabled end-all button in the 3x2 layout instead of the
     * active one.
     */
    private boolean mEndAllPressed = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the provider, so
     * warning updates run after the current onReceive returns, on that same thread.
     */
    protected Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PROCESS_CPU_WARNING:

                // A null bundle, sent when the running count falls to zero, makes updateSlideText
                // restore the default texts. The returned mViews is then pushed as the 2x1 layout.
                RemoteViews newViews = updateSlideText(msg.getData());
                updateWidget(newViews,mExpandViews3x1, mExpandViews3x2);
                break;
            }
        }
    };

    /**
     * Each field is created only once, but the click intents, the grid adapter and the span map
     * are set up again on every call. The call ends with a push to all instances, so it can also
     * serve as a full refresh.
     */
    private void init(Context context) {

        Log.secD("ProgramMonitor", " START init()");
        if (mCtxt == null) {
            mCtxt = context;
        }

        if (mRes == null) {
            mRes = mCtxt.getResources();
        }

        if (mViews == null) {
            mViews = new RemoteViews(mCtxt.getPackageName(), R.layout.program_monitor_widget);
        }

        if (mExpandViews3x1 == null) {
            mExpandViews3x1 = new RemoteViews(mCtxt.getPackageName(),
                    R.layout.program_monitor_widget_3x1);
        }

        if (mExpandViews3x2 == null) {
            mExpandViews3x2 = new RemoteViews(mCtxt.getPackageName(),
                    R.layout.program_monitor_widget_3x2);
        }

        if(mProgramMonitorUtil == null){
            mProgramMonitorUtil = new ProgramMonitorUtil(mCtxt);
        }

        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(mCtxt);
        }

        // The 3x2 grid gets its rows from TaskCloserService, and no_running_apps is shown in its
        // place when the adapter has no items.
        Intent adapterIntent = new Intent(mCtxt, TaskCloserService.class);
        mExpandViews3x2.setRemoteAdapter(R.id.running_apps_grid, adapterIntent);
        mExpandViews3x2.setEmptyView(R.id.running_apps_grid, R.id.no_running_apps);

        Intent intent = new Intent(mCtxt, ProgramMonitorProvider.class);
        intent.setAction("com.sec.android.widgetapp.programmonitorwidget.taskcloser.CLICK_WIDGET");
        // The intent's own URI form becomes its data. Together with the distinct action, this
        // keeps the three PendingIntents from matching one another although they all use request
        // code 0, so FLAG_UPDATE_CURRENT only replaces its own intent.
        Uri data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
        intent.setData(data);
        // setFlags replaces all flags; FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach this
        // package even while it is in the stopped state.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent pi = PendingIntent.getBroadcast(mCtxt, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // A tap anywhere on the layout sends CLICK_WIDGET back to this provider. No branch in
        // onReceive handles it; it reaches mTaskCloser through the forwarding step at the end.
        mViews.setOnClickPendingIntent(R.id.program_monitor_layout, pi);
        mExpandViews3x1.setOnClickPendingIntent(R.id.program_monitor_layout, pi);
        mExpandViews3x2.setOnClickPendingIntent(R.id.program_monitor_layout, pi);

        Intent endAllIntent = new Intent(mCtxt, ProgramMonitorProvider.class);
        endAllIntent.setAction("com.sec.android.widgetapp.programmonitorwidget.taskcloser.ACTION_ENDALL");
        Uri endAllData = Uri.parse(endAllIntent.toUri(Intent.URI_INTENT_SCHEME));
        endAllIntent.setData(endAllData);
        endAllIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent endAllPi = PendingIntent.getBroadcast(mCtxt, 0, endAllIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Only the 3x2 layout has the end-all button; its broadcast is handled by the
        // ACTION_ENDALL branch in onReceive.
        mExpandViews3x2.setOnClickPendingIntent(R.id.kill_all, endAllPi);

        Intent intentItemEvent = new Intent(mCtxt, ProgramMonitorProvider.class);
        intentItemEvent.setAction("com.sec.android.widgetapp.programmonitorwidget.taskcloser.ACTION_ITEM");
        Uri intentItemEventData = Uri.parse(intentItemEvent.toUri(Intent.URI_INTENT_SCHEME));
        intentItemEvent.setData(intentItemEventData);
        intentItemEvent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        PendingIntent itemPi = PendingIntent.getBroadcast(mCtxt, 0, intentItemEvent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Grid items merge their own fill-in intents into this ACTION_ITEM template, so one
        // PendingIntent covers every row.
        mExpandViews3x2.setPendingIntentTemplate(R.id.running_apps_grid, itemPi);

        // The span map is reloaded from preferences before the push so each instance gets the
        // layout for its saved size.
        initSpanMap(context);

        updateWidget(mViews, mExpandViews3x1, mExpandViews3x2);

    }

    /**
     * The parameter hides the static field of the same name. The null check covers only mViews;
     * the other two views are assumed to exist, which init guarantees because it builds all three
     * together.
     */
    protected void updateNumberText(int mRunningCount) {
        String count = "" + mRunningCount;
        Log.secD("ProgramMonitor", "Active Applications count = " + count);
        if (mViews != null) {

            mViews.setTextViewText(mNumberView, count);
            mExpandViews3x1.setTextViewText(mNumberView, count);
            mExpandViews3x2.setTextViewText(mNumberView, count);
            updateWidget(mViews, mExpandViews3x1, mExpandViews3x2);
        }
    }

    /**
     * Picks colours and the CPU-step image for all three layouts from the bundle. Example:
     * warning=true with "level2" gives every layout the step-03 image and colours; "level1" gives
     * step-02; any other level gives step-01. The 2x1 layout uses the _2x1 variant of each
     * drawable. With no warning, updateDefaultText resets each layout instead. Only the views are
     * changed; pushing them to the widgets is left to the caller.
     */
    static RemoteViews updateSlideText(Bundle data) {
        Log.secD("ProgramMonitor", "START updateSlideText()");
        if (data == null) {
            isWarning = false;
        } else {
            isWarning = data.getBoolean("warning");
        }
        // Whenever the warning flag is true, a warning_level string must be present, because it is
        // compared without a null check.
        if (isWarning) {
            String warningLevel = data.getString("warning_level");

            if (warningLevel.equals("level1")) {
                mViews.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
                mViews.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_2));
                mViews.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_02_2x1);

                mExpandViews3x1.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
                mExpandViews3x1.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_2));
                mExpandViews3x1.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_02);

                mExpandViews3x2.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
                mExpandViews3x2.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_2));
                mExpandViews3x2.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_02);

            } else if (warningLevel.equals("level2")) {
                mViews.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_slide_text_color_noti_3));
                mViews.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_3));
                mViews.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_03_2x1);

                mExpandViews3x1.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_slide_text_color_noti_3));
                mExpandViews3x1.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_3));
                mExpandViews3x1.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_03);

                mExpandViews3x2.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_slide_text_color_noti_3));
                mExpandViews3x2.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_3));
                mExpandViews3x2.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_03);

            } else {
                mViews.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
                mViews.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_1));
                mViews.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_01_2x1);

                mExpandViews3x1.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
                mExpandViews3x1.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_1));
                mExpandViews3x1.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_01);

                mExpandViews3x2.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
                mExpandViews3x2.setTextColor(mSlideTextView,
                        mRes.getColor(R.color.program_monitor_slide_text_color_noti_1));
                mExpandViews3x2.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_01);

            }
        } else {
            // The span argument only chooses the drawable: 2 picks the narrow image, and 3 picks
            // the wide one for both larger layouts.
            mViews = updateDefaultText(mViews, 2);// 2X1
            mExpandViews3x1 = updateDefaultText(mExpandViews3x1, 3);// 3X1
            mExpandViews3x2 = updateDefaultText(mExpandViews3x2, 3);// 3X2
        }
        return mViews;
    }

    /**
     * Also rewrites the slide text, which the warning branches leave alone. Its colour depends on
     * ProgramMonitorUtil.getRunningPackageCount(): above zero it gets the noti_1 colour, and zero
     * or less gets the normal colour.
     */
    protected static RemoteViews updateDefaultText(RemoteViews views, int spanX) {
        Log.secD("ProgramMonitor", "START updateDefaultText()");
        views.setTextColor(mNumberView, mRes.getColor(R.color.program_monitor_number_text_color));
        if (ProgramMonitorUtil.getRunningPackageCount() > 0) {
            views.setTextColor(mSlideTextView,
                    mRes.getColor(R.color.program_monitor_slide_text_color_noti_1));
        } else {
            views.setTextColor(mSlideTextView,
                    mRes.getColor(R.color.program_monitor_slide_text_color_normal));
        }

        if(spanX == 2) {
            views.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_01_2x1);
        } else {
            views.setImageViewResource(mImageNotiView, R.drawable.widget_cpu_step_01);
        }
        views.setTextViewText(mSlideTextView, mRes.getText(R.string.running_programs));
        return views;
    }

    /**
     * Starts broadcasting intents for updating the contents of area
     * Refreshes the remote updating service
     */
    private void startWidgetsUpdating() {
        // mCtxt must already be set. The service is started through the application context so the
        // request does not depend on the receiver's short-lived context.
        Log.secD("ProgramMonitor", "startWidgetsUpdating()");
        serviceIntent.putExtra("startBroadcastResponse", true);
        mCtxt.getApplicationContext().startService(serviceIntent);
    }

    /**
     * Stops broadcasting intents for updating the contents of area
     * Refreshes the remote updating service
     */
    private void stopWidgetsUpdating() {
        Log.secD("ProgramMonitor", " stopWidgetsUpdating() ");
        serviceIntent.putExtra("startBroadcastResponse", false);
        mCtxt.getApplicationContext().startService(serviceIntent);
    }

    /**
     * Receives and processes a broadcast action: widget lifecycle, resize,
     * home resume/pause, and notifications from the control panel service.
     */

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget actions to onUpdate, onDeleted and onDisabled
        // first. For APPWIDGET_UPDATE this means the spans are seeded before the branch below
        // calls init, and for APPWIDGET_DISABLED the span maps are cleared before the state is
        // saved.
        super.onReceive(context, intent);
        if (context != null && mCtxt == null) {
            mCtxt = context;
        }

        // Created before any branch so that the forwarding step at the end always has an object to
        // call.
        if (mTaskCloser == null) {
            mTaskCloser = new TaskCloserActivity(context);
        }

        appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, this.getClass()));

        // getAppWidgetIds gives an empty array when no instances exist, so this return covers only
        // a null result; an empty list still goes through the branches.
        if (appWidgetIds == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.secD("ProgramMonitor", "ProgramMonitorProvider onReceive : action is null");
            return;
        }

        // Runs when the first instance appears: it records the orientation, persists
        // WIDGET_ENABLED so a restarted process can restore it on HOME_RESUME, and asks the
        // service to start broadcasting.
        if (action.equals("android.appwidget.action.APPWIDGET_ENABLED")) {
            Log.secD("ProgramMonitor", "ACTION_APPWIDGET_ENABLED");
            isWidgetEnabled = WIDGET_ENABLED;
            WindowManager windowManager = (WindowManager) mCtxt.getSystemService(Context.WINDOW_SERVICE);
            Display dpDisplay = windowManager.getDefaultDisplay();
            mPrevOrientation = dpDisplay.getOrientation();

            SharedPreferences sp = context.getSharedPreferences("PrefWidgetEnabled",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("WidgetEnabled", isWidgetEnabled);
            edit.commit();

            startWidgetsUpdating();

        } else if (action.equals("android.appwidget.action.APPWIDGET_UPDATE")) {
            Log.secD("ProgramMonitor", "ACTION_APPWIDGET_UPDATE");

            WindowManager windowManager = (WindowManager) mCtxt.getSystemService(Context.WINDOW_SERVICE);
            Display dpDisplay = windowManager.getDefaultDisplay();

            // After a rotation, init is skipped and the push waits for the next HOME_RESUME.
            // Example: enabled in orientation 0, then an update arrives in 1, so mNeedUpdate is
            // set and 1 is stored; the next update in orientation 1 calls init.
            if (mPrevOrientation != dpDisplay.getOrientation()) {
                mNeedUpdate = true;
                mPrevOrientation = dpDisplay.getOrientation();

            } else {
                init(context);
            }

        } else if (action.equals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {
            Log.secD("ProgramMonitor", "APPWIDGET_RESIZE");
            SharedPreferences spX = context.getSharedPreferences(
                    "ProgramMonitorWidgetSizeX",
                    Context.MODE_PRIVATE);
            SharedPreferences spY = context.getSharedPreferences(
                    "ProgramMonitorWidgetSizeY",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editX = spX.edit();
            SharedPreferences.Editor editY = spY.edit();
            // The views can be missing after the process has restarted. Rebuilding them here is
            // marked in isConfiguration so the next CHECK_PROCESS also restarts the service
            // broadcasts.
            if (mViews == null || mExpandViews3x1 == null || mExpandViews3x2 == null) {
                init(context);
                isConfiguration = true;
            }

            int spanX = intent.getIntExtra("widgetspanx", 0);
            int spanY = intent.getIntExtra("widgetspany", 0);
            int wId = intent.getIntExtra("widgetId", -1);
            // -1 means this widget has no saved size yet. onUpdate normally stores 1 for both
            // spans, and a resize is accepted only where an entry already exists.
            int containX = spX.getInt(Integer.toString(wId), -1);
            int containY = spY.getInt(Integer.toString(wId), -1);
            if (mSpanMapX == null || mSpanMapY == null) {
                initSpanMap(context);
            }
            Log.secI("ProgramMonitor", "wId=" + wId + ", spanX=" + spanX + ", spanY=" + spanY);

            // Each axis is updated only when it already has a stored entry; with neither entry
            // present the resize is ignored. Example: widget 42 saved as 1x1 and resized to spanx
            // 3, spany 2 gets both maps and both files updated, and updateWidget then sends it the
            // 3x2 layout.
            if (wId > -1 && containX > -1 && containY > -1) {
                mSpanMapX.put(Integer.toString(wId), spanX); // X Size + ID
                editX.putInt(Integer.toString(wId), spanX); // X Size + ID
                editX.commit();

                mSpanMapY.put(Integer.toString(wId), spanY); // Y Size + ID
                editY.putInt(Integer.toString(wId), spanY); // Y Size + ID
                editY.commit();

                updateWidget(mViews, mExpandViews3x1, mExpandViews3x2);
            } else if (wId > -1 && containX > -1) {
                mSpanMapX.put(Integer.toString(wId), spanX); // X Size + ID
                editX.putInt(Integer.toString(wId), spanX); // X Size + ID
                editX.commit();
                updateWidget(mViews, mExpandViews3x1, mExpandViews3x2);
            } else if (wId > -1 && containY > -1) {
                mSpanMapY.put(Integer.toString(wId), spanY); // Y Size + ID
                editY.putInt(Integer.toString(wId), spanY); // Y Size + ID
                editY.commit();
                updateWidget(mViews, mExpandViews3x1, mExpandViews3x2);
            }

        } else if (action.equals("com.sec.android.intent.action.HOME_RESUME")) {
            // Brings the widget back after the home screen returns, restoring the saved enabled
            // state if the static fields were lost.
            Log.secD("ProgramMonitor", "LAUNCHER_RESUME");
            Log.secD("ProgramMonitor", "isWidgetEnabled:"+isWidgetEnabled+"  mViews:"+mViews);
            // restore the enabled state and views if the process was restarted
            if (mViews == null && isWidgetEnabled == WIDGET_INIT) {
                SharedPreferences sp = context.getSharedPreferences("PrefWidgetEnabled",
                        Context.MODE_PRIVATE);
                // A missing preference leaves the state at WIDGET_INIT, and no views are built.
                isWidgetEnabled = sp.getInt("WidgetEnabled", WIDGET_INIT);
                if (isWidgetEnabled == WIDGET_ENABLED) {
                    init(context);
                }
            }

            // WIDGET_INIT counts as allowed here; only an explicit disable stops the resume from
            // restarting the service broadcasts.
            if (mViews != null && isWidgetEnabled != WIDGET_DISABLED) {
                if (mNeedUpdate) { // deferred update after an orientation change
                    updateWidget(mViews, mExpandViews3x1, mExpandViews3x2);
                    mNeedUpdate = false;
                }
                startWidgetsUpdating();
            }

        } else if (action.equals("com.sec.android.intent.action.HOME_PAUSE")) {

            // Stops the service broadcasts while the home screen is hidden; without views there is
            // nothing for them to update.
            if (mViews != null) {
                stopWidgetsUpdating();
            }

        } else if (action.equals("com.sec.android.app.controlpanel.service.CPU_USAGE_WARN")) {
            // fail-safe restart when the widget state was lost
            if (mViews == null || mExpandViews3x1 == null
                    || isWidgetEnabled == WIDGET_INIT) {
                // Runs when the views or the enabled state are missing. forceRestart marks the
                // widget enabled, builds the views and restarts the service before the warning
                // below is handled.
                forceRestart(context);
            }
            if (mViews != null && isWidgetEnabled != WIDGET_DISABLED) {
                // Stores the flag with ProgramMonitorUtil as well as passing it on in the message
                // below.
                ProgramMonitorUtil.setCpuWarning(intent.getBooleanExtra("cpu_warning", false));
                // The extras are copied into the shared bundle and handled asynchronously through
                // mHandler, which updates the slide text and pushes the views.
                Message newMsg = mHandler.obtainMessage(PROCESS_CPU_WARNING);
                data.clear();
                data.putBoolean("warning", intent.getBooleanExtra("cpu_warning", false));
                data.putString("warning_level", intent.getStringExtra("cpu_warning_level"));
                data.putString("warning_msg", intent.getStringExtra("cpu_warning_msg"));
                newMsg.setData(data);
                mHandler.sendMessage(newMsg);
            }
        } else if (action.equals("android.appwidget.action.APPWIDGET_DISABLED")) {
            Log.secD("ProgramMonitor", "ACTION_APPWIDGET_DISABLED");
            // Runs after onDisabled has cleared the spans. Persisting WIDGET_DISABLED keeps
            // HOME_RESUME, locale and task-manager broadcasts from reviving the widget, and the
            // service is stopped outright.
            isWidgetEnabled = WIDGET_DISABLED;
            SharedPreferences sp = context.getSharedPreferences("PrefWidgetEnabled",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sp.edit();
            edit.putInt("WidgetEnabled", isWidgetEnabled);
            edit.commit();
            mCtxt.getApplicationContext().stopService(serviceIntent);
        } else if (action.equals("com.sec.android.app.controlpanel.service.CHECK_PROCESS")) {
            //sent by Service for checking if program running.

            if (mViews == null ||
                    mExpandViews3x1 == null ||
                    mExpandViews3x2 == null ||
                    isConfiguration) {
                // isConfiguration counts as lost state here too, because a resize that rebuilt the
                // views did not restart the service broadcasts.
                forceRestart(context);
            }

        } else if (action.equals("com.sec.android.app.controlpanel.service.RUNNING_COUNT")) {
            Log.secD("ProgramMonitor", "RUNNING_APPS_COUNT");
            // Fires only on a change from non-zero to zero, e.g. 3 to 0 and not 0 to 0. The
            // null-data message then makes the handler restore the default, non-warning texts.
            if (mRunningCount != 0 && intent.getIntExtra("runningAppsCount", 0) == 0) {
                Message newMsg = mHandler.obtainMessage(PROCESS_CPU_WARNING);
                newMsg.setData(null);
                mHandler.sendMessage(newMsg);
            }

            // This assignment has to follow the comparison above, which needs the previous count.
            mRunningCount = intent.getIntExtra("runningAppsCount", 0);
            ProgramMonitorUtil.sRunningCount = mRunningCount;
            Log.secD("ProgramMonitor", "runningCount" + mRunningCount);

            if (mViews == null || mExpandViews3x1 == null || mExpandViews3x2 == null) {
                init(context);
            }

            // The task closer first rebuilds its list from this intent and then reports the
            // change, so the grid is current before updateNumberText pushes all three layouts.
            if (mTaskCloser != null) {
                mTaskCloser.resetList(context, intent);
                mTaskCloser.runningAppdataChanged(context);
            } else {
                mTaskCloser = new TaskCloserActivity(context);
                mTaskCloser.resetList(context, intent);
                mTaskCloser.runningAppdataChanged(context);
            }
            updateNumberText(mRunningCount);

        } else if (action.equals("android.intent.action.LOCALE_CHANGED")) {
            // Passing null reloads the running_programs string in the new language into the shared
            // views; they reach the widgets on the next updateWidget call.
            if (mViews != null && isWidgetEnabled != WIDGET_DISABLED) {
                Log.secD("ProgramMonitor", "CHANGE_LOCALE");
                updateSlideText(null);
            }

        } else if ("com.sec.android.app.controlpanel.service.TASKMANAGER_STARTED".equals(action)) {
            Log.secD("ProgramMonitor", "TASKMANAGER_STARTED_NOTIFICATION " +
                    "mViews = " + mViews + "isWidgetEnabled = " + isWidgetEnabled);
            // Resumes broadcasts once the task manager service reports it has started, unless the
            // widget was explicitly disabled.
            if (mViews != null && isWidgetEnabled != WIDGET_DISABLED) {
                Log.secD("ProgramMonitor", "---startWidgetsUpdating");
                startWidgetsUpdating();
            }

        } else if (action.equals("com.sec.android.app.controlpanel.service.ENDALL_PROCESS_REFRESH")) {
            // Clears the end-all state on the task closer and here. It relies on mTaskCloser
            // having been created at the top of this method, and it does not push the views.
            mTaskCloser.mEndAllPressed_Flag = false;
            mEndAllPressed = false;
        } else if (action.equals("com.sec.android.widgetapp.programmonitorwidget.taskcloser.ACTION_ENDALL")) {

            if (mExpandViews3x1 == null || mExpandViews3x2 == null) {
                init(context);
            }
            // Makes updateWidget show the disabled end-all button. The intent itself is then
            // forwarded to mTaskCloser below.
            mEndAllPressed = true;
            updateWidget(mViews, mExpandViews3x1, mExpandViews3x2);
        }

        if (mTaskCloser != null) {
            // Every action, whether or not a branch above handled it, is passed on so the task
            // closer can respond too.
            mTaskCloser.onReceive(context, intent);
        }
    }

    /**
     * Pushes to every widget instance the layout that matches its stored span
     *
     * @param views2x1
     *            View variable corresponding to the 2x1 layout
     * @param views3x1
     *            View variable corresponding to the 3x1 layout
     * @param views3x2
     *            View variable corresponding to the 3x2 layout
     */
    protected void updateWidget(RemoteViews views2x1, RemoteViews views3x1, RemoteViews views3x2) {

        // Uses mCtxt and the static appWidgetManager, so init must have run before this is called.
        appWidgetIds = AppWidgetManager.getInstance(mCtxt).getAppWidgetIds(
                new ComponentName(mCtxt, this.getClass()));

        if (mSpanMapX == null || mSpanMapY == null) {
            initSpanMap(mCtxt);
        }

        if (appWidgetIds.length > 0) {

            Log.secD("ProgramMonitor", "updateWidget() - appWidgetIds.length:" + appWidgetIds.length);

            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];
                Log.secD("ProgramMonitor", "START updateWidget() - appWidgetId:" + appWidgetId);
                Log.secD("ProgramMonitor", "mSpanMapX:" +
                        String.valueOf(mSpanMapX.get(Integer.toString(appWidgetId))) + " " +
                        "mSpanMapY:" + String.valueOf(mSpanMapY.get(Integer.toString(appWidgetId))));

                // With no stored span the widget gets the 2x1 layout. Otherwise: Y above 1 gives
                // 3x2, X above 2 with Y equal to 1 gives 3x1, and anything else gives 2x1.
                // Example: X=3,Y=1 gives 3x1; X=2,Y=1 gives 2x1; X=4,Y=3 gives 3x2.
                if (mSpanMapX.get(Integer.toString(appWidgetId)) == null
                        && mSpanMapY.get(Integer.toString(appWidgetId)) == null) {
                    // no size stored for this widget yet

                    appWidgetManager.updateAppWidget(appWidgetId, views2x1);
                } else {
                    if (mSpanMapY.get(Integer.toString(appWidgetId)) > 1) {
                        if (mSpanMapY.get(Integer.toString(appWidgetId)) == 2) {// 3X2
                            // The same 3x2 object serves every instance, so no_apps visibility is
                            // set again for each widget just before it is pushed: hidden at two
                            // rows and shown when taller.
                            views3x2.setViewVisibility(R.id.no_apps, View.GONE);
                        } else {// 4X2
                            views3x2.setViewVisibility(R.id.no_apps, View.VISIBLE);
                        }
                        // The active end-all button appears only when the task closer lists
                        // running items and end-all has not already been pressed.
                        if (TaskCloserActivity.mRunningItems.size() > 0 && !mEndAllPressed) {
                            views3x2.setViewVisibility(R.id.disable_kill_all, View.INVISIBLE);
                            views3x2.setViewVisibility(R.id.kill_all, View.VISIBLE);
                        } else {
                            views3x2.setViewVisibility(R.id.disable_kill_all, View.VISIBLE);
                            views3x2.setViewVisibility(R.id.kill_all, View.INVISIBLE);
                        }
                        appWidgetManager.updateAppWidget(appWidgetId, views3x2);
                    } else if (mSpanMapX.get(Integer.toString(appWidgetId)) > 2
                            && mSpanMapY.get(Integer.toString(appWidgetId)) == 1) {
                        appWidgetManager.updateAppWidget(appWidgetId, views3x1);
                    } else {
                        appWidgetManager.updateAppWidget(appWidgetId, views2x1);
                    }
                }
            }
        } else {
            Log.secD("ProgramMonitor", "updateWidget() - appWidgetIds.length == 0");
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Called through super.onReceive before the APPWIDGET_UPDATE branch of onReceive. It seeds
        // a stored size of 1 for widgets seen for the first time, so later resizes find an entry.
        // Example: a new widget 7 with no preferences gets X=1 and Y=1 and then receives the 2x1
        // layout.
        Log.secD("ProgramMonitor", "START onUpdate()");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if (mSpanMapX == null || mSpanMapY == null) {
            initSpanMap(context);
        }

        SharedPreferences spX, spY;
        SharedPreferences.Editor editX, editY;

        spX = context.getSharedPreferences(
                "ProgramMonitorWidgetSizeX", Context.MODE_PRIVATE);
        spY = context.getSharedPreferences(
                "ProgramMonitorWidgetSizeY", Context.MODE_PRIVATE);
        editX = spX.edit();
        editY = spY.edit();

        for (int widgetId : appWidgetIds) {
            int spanX, spanY;
            String widgetKey = Integer.toString(widgetId);
            spanX = spX.getInt(widgetKey, -1);
            spanY = spY.getInt(widgetKey, -1);

            // An X size that is already stored is not copied into the map here; that map keeps
            // what initSpanMap loaded.
            if (spanX == -1) {
                mSpanMapX.put(widgetKey, 1); // first default size:2X1
                editX.putInt(widgetKey, 1);
            }
            if (spanY == -1) {
                mSpanMapY.put(widgetKey, 1); // first default size:2X1
                editY.putInt(widgetKey, 1);
            } else { // keep the saved size
                mSpanMapY.put(widgetKey, spanY);
            }
        }

        // A single commit per file after the loop writes all new defaults at once.
        editX.commit();
        editY.commit();

        if (mTaskCloser == null) {
            mTaskCloser = new TaskCloserActivity(context);
        }
    }

    /**
     * Removes shared preferences and mSpanMap entries for a deleted widget
     *
     * @param context
     *            Application's context
     * @param appWidgetIds
     *            Array of widgetIds to access the shared preferences
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Drops the saved sizes of removed instances. Preference entries are removed only for ids
        // the in-memory map currently holds.
        SharedPreferences spX, spY;
        SharedPreferences.Editor editX, editY;
        spX = context.getSharedPreferences(
                "ProgramMonitorWidgetSizeX", Context.MODE_PRIVATE);
        spY = context.getSharedPreferences(
                "ProgramMonitorWidgetSizeY", Context.MODE_PRIVATE);
        editX = spX.edit();
        editY = spY.edit();

        if (mSpanMapX == null || mSpanMapY == null) {
            initSpanMap(context);
        }

        for (int widgetId : appWidgetIds) {
            if (mSpanMapX.containsKey(Integer.toString(widgetId))) {
                mSpanMapX.remove(Integer.toString(widgetId));
                editX.remove(Integer.toString(widgetId));
            }
            if (mSpanMapY.containsKey(Integer.toString(widgetId))) {
                mSpanMapY.remove(Integer.toString(widgetId));
                editY.remove(Integer.toString(widgetId));
            }
        }
        editX.commit();
        editY.commit();
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Clears the Span Map on the widget being disabled
     *
     * @param context
     *            Application's context
     */
    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed, so every stored size in memory and on disk is
        // cleared.
        if (mSpanMapX != null) {
            mSpanMapX.clear();
        }
        if (mSpanMapY != null) {
            mSpanMapY.clear();
        }

        SharedPreferences spX = context.getSharedPreferences(
                "ProgramMonitorWidgetSizeX", Context.MODE_PRIVATE);
        SharedPreferences spY = context.getSharedPreferences(
                "ProgramMonitorWidgetSizeY", Context.MODE_PRIVATE);
        SharedPreferences.Editor editX = spX.edit();
        editX.clear();
        editX.commit();
        SharedPreferences.Editor editY = spY.edit();
        editY.clear();
        editY.commit();
        super.onDisabled(context);
    }

    /**
     * Rebuilds mSpanMap from the sizes stored in shared preferences
     *
     * @param context
     *            Application's context
     */
    private void initSpanMap(Context context) {
        // Replaces both maps with new ones built only from the currently bound ids, so entries for
        // unbound ids are dropped. A missing preference becomes 1, and a null context leaves the
        // old maps in place.
        if (context != null) {
            SharedPreferences spX = context.getSharedPreferences(
                    "ProgramMonitorWidgetSizeX",
                    Context.MODE_PRIVATE);
            SharedPreferences spY = context.getSharedPreferences(
                    "ProgramMonitorWidgetSizeY",
                    Context.MODE_PRIVATE);

            int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    new ComponentName(context, ProgramMonitorProvider.class));

            mSpanMapX = new HashMap<String, Integer>();
            mSpanMapY = new HashMap<String, Integer>();
            for (int i = 0, wSize = widgetIds.length; i < wSize; i++) {
                String widgetId = Integer.toString(widgetIds[i]);
                Log.secI("ProgramMonitor", "widgetIds=" + widgetId);
                int spanX = spX.getInt(widgetId, -1);
                int spanY = spY.getInt(widgetId, -1);
                if (spanX != -1) {
                    mSpanMapX.put(widgetId, spanX);
                } else {
                    mSpanMapX.put(widgetId, 1);// default value;
                }
                if (spanY != -1) {
                    mSpanMapY.put(widgetId, spanY);
                } else {
                    mSpanMapY.put(widgetId, 1);// default value;
                }
            }

        }

    }

    /**
     * The order matters: the enabled state is persisted first so init's push and the later resume
     * checks see it, then the views are built and pushed, and the service broadcasts restart.
     * isConfiguration is cleared last.
     */
    private void forceRestart(Context c) { // re-initialises the widget when its state was lost
        Log.secD("ProgramMonitor", "Restart widget by broadcast intent sent from " +
                "ControlPanelRemoteService");
        isWidgetEnabled = WIDGET_ENABLED;
        SharedPreferences sp = c.getSharedPreferences("PrefWidgetEnabled",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("WidgetEnabled", isWidgetEnabled);
        edit.commit();
        init(c);
        startWidgetsUpdating();
        isConfiguration = false;
    }

}
