/*
 * Installs a local APK as an update of the running app's own package through a PackageInstaller
 * session, reporting progress only through a shared status string that callers poll with status().
 * install first checks the unknown-sources permission; without it, it opens the settings screen
 * and waits in an activity-lifecycle callback before going on. commit moves the copy onto a
 * background thread, where write streams the file into a session, registers the status receiver
 * through listen, and commits. That receiver then sets the final state from the system's result
 * broadcast, or opens the confirmation screen when the system asks for one.
 */
package com.evdelia.installer;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

//通过 PackageInstaller 会话安装本地 .apk 文件；进度与结果保存在 status 中，供调用方轮询。

public final class ApkInstaller {

    private ApkInstaller() {
    }

    /**
     * Shared by the PendingIntent built in write and the IntentFilter built in listen, so only the
     * results of this class's sessions reach the receiver.
     */
    private static final String ACTION = "com.evdelia.installer.SESSION_STATUS";

    /**
     * Failures are reported as FAILED plus ":" and a message, for example "failed:null" when the
     * exception or the broadcast carries no message, so pollers should match on the prefix.
     */
    public static final String IDLE = "idle";
    public static final String PERMISSION = "permission";
    public static final String INSTALLING = "installing";
    public static final String CONFIRMING = "confirming";
    public static final String INSTALLED = "installed";
    public static final String DENIED = "denied";
    public static final String FAILED = "failed";

    /**
     * Written from the installer thread, the receiver and the lifecycle callback while the caller
     * reads it from another thread, so each write must be visible at once.
     */
    private static volatile String status = IDLE;

    public static String status() {
        return status;
    }

    // 如果缺少安装未知来源应用的权限，则打开系统设置页面，并在用户返回时(onActivityResumed)重试。
    public static String install(final Activity activity, final String apkPath) {
        // With the permission missing, the return value is PERMISSION, and the outcome arrives
        // later through status().
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            status = PERMISSION;
            final Application application = activity.getApplication();
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity resumed) {
                    // Ignore other activities; a new instance of the game's, recreated while the
                    // player was on the settings screen, goes on for the old one.
                    if (resumed.getClass() != activity.getClass()) return;
                    application.unregisterActivityLifecycleCallbacks(this);
                    if (activity.getPackageManager().canRequestPackageInstalls()) commit(activity, apkPath);
                    else status = DENIED;
                }
                @Override public void onActivityCreated(Activity a, android.os.Bundle b) { }
                @Override public void onActivityStarted(Activity a) { }
                @Override public void onActivityPaused(Activity a) { }
                @Override public void onActivityStopped(Activity a) { }
                @Override public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
                @Override public void onActivityDestroyed(Activity a) {
                    // A finishing activity never resumes, so this reuses the resume path to
                    // unregister and settle on either commit or DENIED.
                    if (a == activity && a.isFinishing()) onActivityResumed(a); // none comes back
                }
            });
            activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())));
            return status;
        }
        // commit sets INSTALLING before it starts the thread, so the value returned here is
        // usually INSTALLING, though a quick failure may already show.
        commit(activity, apkPath);
        return status;
    }

    private static void commit(final Activity activity, final String apkPath) {
        status = INSTALLING;
        // The worker thread and the receiver registered in listen get the application context
        // rather than the activity.
        final Context context = activity.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() { write(context, apkPath); }
        }, "BadlandsApkInstaller").start();
    }

    // 将 APK 文件写入安装会话，然后提交会话，并通过广播接收安装状态。
    private static void write(Context context, String apkPath) {
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(context.getPackageName());
            // The system may still ask for confirmation, which arrives as
            // STATUS_PENDING_USER_ACTION in the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) // ask to skip user confirmation where the system allows it
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

            File apk = new File(apkPath);
            int sessionId = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(sessionId);
            try {
                InputStream in = new FileInputStream(apk);
                try {
                    // Declaring the full file length up front lets the session know the size of
                    // the single entry it receives.
                    OutputStream out = session.openWrite("base.apk", 0, apk.length());
                    try {
                        byte[] buf = new byte[65536];
                        // read returns -1 at end of file, which ends the loop; a 64 KiB buffer
                        // keeps the number of calls low.
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        session.fsync(out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                // The receiver must exist before commit, since the result broadcast can arrive as
                // soon as the session is handed over.
                listen(context);
                // The system adds status extras to this intent, so it must be mutable, and from S
                // on a mutability flag has to be stated.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                // Using the session id as the request code gives each session its own
                // PendingIntent.
                PendingIntent result = PendingIntent.getBroadcast(context, sessionId,
                        new Intent(ACTION).setPackage(context.getPackageName()), flags);
                session.commit(result.getIntentSender());
            } catch (Exception e) {
                session.abandon(); // else the staged session stays with the system installer
                throw e;
            } finally {
                session.close(); // always close
            }
        } catch (Exception e) {
            status = FAILED + ":" + e.getMessage();
        }
    }

    /**
     * Set once by listen and then reused by every later session.
     */
    private static BroadcastReceiver receiver;

    // 只注册一次安装状态广播接收器
    private static synchronized void listen(Context context) {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // A missing status extra counts as failure and falls through to the last branch.
                int code = intent.getIntExtra(
                        PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        status = CONFIRMING;
                        // Starting an activity from a receiver context needs a new task.
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(confirm);
                    } else {
                        status = FAILED + ":no confirmation to show";
                    }
                } else if (code == PackageInstaller.STATUS_SUCCESS) {
                    status = INSTALLED;
                } else {
                    String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    status = FAILED + ":" + msg;
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        // The exported-flag overload exists from TIRAMISU on; NOT_EXPORTED keeps other apps from
        // delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }
}
