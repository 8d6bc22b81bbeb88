/*
 * Application subclass that, when the process starts, stores the application context and itself in
 * static fields, gets the vibrator service, starts a location service in another package and holds
 * a partial wake lock. Static fields carry the signed-in user's details between screens. A list of
 * registered activities lets exit() finish them all before it ends the process.
 */
package com.lanrarel.whouse.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class BaseApp extends Application {

    public static String MembGUID;

    public static String USERGUID;
    public static String UserName;
    public static String TRUENAME;
    public static String DriverPhone;//司机电话
    public static Double AccountAmount;

    public TextView logMsg;
    private List<Activity> mList = new LinkedList();
    //震动
    public Vibrator mVibrator;

    /** The running Application, set in onCreate. */
    private static BaseApp instance;
    /**
     * Returns the object that onCreate stored; if called before onCreate, it builds one with new,
     * and that object has never run onCreate.
     */
    public static synchronized BaseApp getInstance() {
        if (null == instance) {
            instance = new BaseApp();
        }
        return instance;
    }

    // add Activity
    public void addActivity(Activity activity) {
        mList.add(activity);
    }

    /**
     * Any exception thrown while finishing activities is discarded, and the finally block ends the
     * process with status 0 in every case.
     */
    public void exit() {
        try {
            for (Activity activity : mList) {
                if (activity != null)
                    activity.finish();
            }
        } catch (Exception e) {
        } finally {
            System.exit(0);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        System.gc();
    }

    public static Context getContext()
    {
        // Null until onCreate runs; IsNetUtil.isConnected reads it through this method.
        return context;
    }

    public TextView mLocationResult;

    private static Context context;

    @Override
    public void onCreate()
    {
        context = getApplicationContext();
        instance = this;
        super.onCreate();
        //获取系统震动服务
        mVibrator=(Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        //启动定位
        Intent getLocation = new Intent("com.lanrarel.logistics.service.GetLocationService");
        // The location service belongs to the logistics app; Android 5+ refuses an implicit
        // service intent, so the intent names that app's package. Started once per process start.
        getLocation.setPackage("com.lanrarel.logistics");
        startService(getLocation);
        //电源锁
        acquireWakeLock();
    }

    /**
     * 获得电源锁，保持CPU运转，手机虽然黑屏，CPU依然运行
     */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        // The null check means a lock is created and acquired only once, until releaseWakeLock
        // clears the field again.
        if (null == mWakeLock) {
            PowerManager pm = (PowerManager) this
                    .getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "");
            if (null != mWakeLock) {
                // acquire() without a timeout keeps the CPU running until release is called.
                mWakeLock.acquire();
            }
        }
    }

    // 释放设备电源锁
    private void releaseWakeLock() {
        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    private PowerManager.WakeLock mWakeLock;
    private static final String TAG = BaseApp.class.getSimpleName();
}
