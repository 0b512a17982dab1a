/*
 * Supplies the rows of the widget's running-apps collection. The system asks this
 * RemoteViewsService for a factory, and the factory builds one row per entry of
 * TaskCloserActivity.mRunningItems, locking on that list while it reads. Each row shows the stored
 * thumbnail and a label. It also carries fill-in extras, the item id and the end flag, which
 * onReceive in TaskCloserActivity reads.
 */
package com.sec.android.widgetapp.programmonitorwidget.taskcloser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.sec.android.widgetapp.programmonitorwidget.R;

public class TaskCloserService extends RemoteViewsService {
    private final boolean DBG = false;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
     }

/**
 * Holds no copy of the list. Every call reads the shared static list, so rows reflect the latest
 * resetList.
 */
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mContext;

    public StackRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
    }

    public void onCreate() {
        try{
            // Blocks the factory's creation for one second before the first getCount call.
            Thread.sleep(1000);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
    }

    public int getCount() {
        if (TaskCloserActivity.mRunningItems == null) {
            return 0;
        } else {
            // Reads the size under the same lock that resetList holds for its whole rebuild, so a
            // half-built list is never counted.
            synchronized(TaskCloserActivity.mRunningItems) {
                return TaskCloserActivity.mRunningItems.size();
            }
        }
    }

    public RemoteViews getViewAt(int position) {
        if (TaskCloserActivity.mRunningItems == null) {
            return null;
        } else {
            synchronized(TaskCloserActivity.mRunningItems) {
                // Returns null for a position past the end, which can happen when the list shrank
                // after getCount.
                if (TaskCloserActivity.mRunningItems.size() <= position) {
                    return null;
                }

                RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.manage_applications_item);

                Bitmap thumbnail = TaskCloserActivity.mRunningItems.get(position).icon;
                if (thumbnail != null) {
                    rv.setImageViewBitmap(R.id.app_icon, thumbnail);
                }
                try {  
                    PackageManager pm = mContext.getPackageManager();

                    // Prefers the installed app's label. If the lookup fails for any reason, the
                    // appName from the intent is used for both the text and the description.
                    ApplicationInfo appInfo = pm
                            .getApplicationInfo(
                                    TaskCloserActivity.mRunningItems.get(position).packageName,
                                    PackageManager.GET_UNINSTALLED_PACKAGES);
                    rv.setTextViewText(R.id.app_name, appInfo.loadLabel(pm));
                    rv.setContentDescription(R.id.app_icon, appInfo.loadLabel(pm));
                } catch (Exception e) {
                    Log.v("TaskCloserService", "loadLabel() " + "NameNotFoundException", e);
                    rv.setTextViewText(R.id.app_name, TaskCloserActivity.mRunningItems.get(position).appName);
                    rv.setContentDescription(R.id.app_icon, TaskCloserActivity.mRunningItems.get(position).appName);
                }

                // Only rows with a class name get a click on the icon, matching ACTION_ITEM, which
                // ignores entries whose className is null. The kill button below is wired for
                // every row.
                if (TaskCloserActivity.mRunningItems.get(position).className == null) {
                    rv.setTextColor(R.id.app_name, Color.parseColor("#F0F0F0"));
                } else {
                    rv.setTextColor(R.id.app_name, Color.parseColor("#F0F0F0"));
                    Intent itemIntent = new Intent();
                    itemIntent.putExtra("com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_ITEM_ID", position);
                    rv.setOnClickFillInIntent(R.id.app_icon, itemIntent);
                }

                Intent endIntent = new Intent();
                endIntent.putExtra("com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_END", true);
                endIntent.putExtra("com.sec.android.widgetapp.programmonitorwidget.taskcloser.EXTRA_ITEM_ID", position);
                rv.setOnClickFillInIntent(R.id.app_kill, endIntent);

                return rv;
            }
        }
    }

    public RemoteViews getLoadingView() {
        return null;
    }

    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Positions double as ids, and hasStableIds reports them as stable.
     */
    public long getItemId(int position) {
        return position;
    }

    public boolean hasStableIds() {
        return true;
    }

    public void onDataSetChanged() {
    }
}
}
