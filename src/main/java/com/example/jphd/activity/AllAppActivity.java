/*
 * Shows every launcher activity on the device, except this app's own, as an icon grid and starts
 * the one tapped. onCreate builds the RecyclerView first and then fills appInfoList, which the
 * adapter already holds. The column count, picked from orientation and density, goes to both the
 * GridLayoutManager and the adapter. A tap moves the selection highlight with adapter payloads
 * before it launches the stored Intent.
 */
package com.example.jphd.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.common.util.Log;
import com.example.jphd.BuildConfig;
import com.example.jphd.R;
import com.example.jphd.adapter.PackageAdapter;

import java.util.ArrayList;
import java.util.List;

public class AllAppActivity extends BasicTransNavActivity {

    /**
     * One grid cell: the launcher activity's package and class, its label and icon, and an
     * explicit Intent built from them.
     */
    public static class AppInfo {
        public String packageName = "";
        public String appName = "";
        public String activityName = "";
        public Drawable appIcon = null;
        public Intent intent = null;
    }

    private static final int COLUMN_IN_LANDSCAPE_240DPI = 8;
    private static final int COLUMN_IN_PORTRAIT_240DPI = 6;
    private static final int COLUMN_IN_LANDSCAPE_320DPI = 8;
    private static final int COLUMN_IN_PORTRAIT_320DPI = 4;
    /**
     * The adapter is given this same list instance, so rows that initData adds in onCreate, before
     * the first layout, show up without a change notification.
     */
    private final List<AppInfo> appInfoList = new ArrayList<>();
    private PackageAdapter packageAdapter;
    /**
     * -1 means no cell is selected yet; otherwise it holds the highlighted adapter position.
     */
    private int currentPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_app);
        initView();
        initData();
    }

    private void initView() {
        int column = calcColumn();
        RecyclerView recyclerView = findViewById(R.id.rv_package);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, column);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        packageAdapter = new PackageAdapter(appInfoList);
        packageAdapter.setColumn(column);
        packageAdapter.setOnItemClickListener(position -> {
            // The highlight moves only for a new position: the old cell gets the lose-select
            // payload and the new one the get-select payload. Tapping the same cell again just
            // launches it again.
            if (currentPosition != position) {
                if (currentPosition != -1)
                    packageAdapter.notifyItemChanged(currentPosition, PackageAdapter.PAYLOAD_LOSE_SELECT);
                packageAdapter.notifyItemChanged(position, PackageAdapter.PAYLOAD_GET_SELECT);
                currentPosition = position;
                packageAdapter.setCurrentPosition(position);
            }
            startActivity(appInfoList.get(position).intent);
        });
        recyclerView.setAdapter(packageAdapter);
    }

    private void initData() {
        PackageManager packageManager = this.getPackageManager();
        // The MAIN plus LAUNCHER query returns one entry per launcher activity, so a package with
        // two launcher activities yields two cells.
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = packageManager
                .queryIntentActivities(intent, 0);
        Log.i("resolveInfo size " + resolveInfos.size());
        for (ResolveInfo resolveInfo : resolveInfos) {
            // 过滤掉本程序的包名
            if (resolveInfo.activityInfo.packageName.equalsIgnoreCase(BuildConfig.APPLICATION_ID)) {
                continue;
            }
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = resolveInfo.activityInfo.packageName;
            appInfo.appName = resolveInfo.loadLabel(packageManager).toString();
            appInfo.activityName = resolveInfo.activityInfo.name;
            appInfo.appIcon = resolveInfo.loadIcon(packageManager);
            appInfo.intent = new Intent().setComponent(new ComponentName(appInfo.packageName, appInfo.activityName));
            // Starts the target in its own task rather than on top of this one.
            appInfo.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appInfoList.add(appInfo);
        }
    }

    /**
     * Landscape always gives 8 columns. Portrait gives 6 at 240 dpi or less and 4 above that, e.g.
     * 320 dpi portrait gives 4; any other orientation value gets 5.
     */
    private int calcColumn() {
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return COLUMN_IN_LANDSCAPE_240DPI;
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            int densityDpi = configuration.densityDpi;
            return densityDpi <= 240 ? COLUMN_IN_PORTRAIT_240DPI : COLUMN_IN_PORTRAIT_320DPI;
        }
        return 5;
    }
}
