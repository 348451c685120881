/*
 * A bound service that stores itself as a static instance when created, sets up the ActiveAndroid
 * database and the download manager in a background task, and on Android O and later creates the
 * notification channel its notifications use. Clients that bind receive a YdwServiceBinder.
 * Through it they put the service in the foreground with a notification that opens MainActivity,
 * or take it out again. DownloadManager reaches the same instance through getInstance to leave the
 * foreground once no download remains.
 */
package com.lorlatia.ydw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.lorlatia.ydw.download.DownloadManager;
import com.lorlatia.ydw.model.CourseEntity;
import com.lorlatia.ydw.model.HandoutEntity;
import com.lorlatia.ydw.model.LessonEntity;

import io.lorlatia.ydw.MainActivity;

public class YdwService extends Service {
    public static final int REQUEST_CODE_PLAY_ACTIVITY = 0x222;
    public static final int NOTIFICATION_ID = 273;

    public static final String CHANNEL_ID = "ydw";
    public static final String CHANNEL_NAME = "一等文";

    /**
     * Assigned in onCreate and not cleared here, so getInstance returns null until the service has
     * been created.
     */
    private static YdwService sInstance;

    public static YdwService getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Database setup runs off the main thread and onCreate does not wait for it, so code
        // running right after creation cannot assume the tables or the download manager are ready
        // yet.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                init();
                return null;
            }
        }.execute();
        // 创建 Notification Channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; earlier versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service; the binding intent is stored on it
        // but not read by it.
        return new YdwServiceBinder(this, intent);
    }

    class YdwServiceBinder extends Binder {
        YdwService service;
        Intent intent;

        public YdwServiceBinder(YdwService service, Intent intent) {
            this.service = service;
            this.intent = intent;
        }

        public void startForeground(String title, String content, int icon) {
            service.startForeground(title, content, icon);
        }

        public void stopForeground() {
            service.stopForeground(true);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, it does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    public void startForeground(String title, String content, int icon) {
        // Every call uses the same NOTIFICATION_ID, so a later call replaces the single foreground
        // notification instead of adding a second one.
        startForeground(NOTIFICATION_ID, createNotification(title, content, icon));
    }

    public Notification createNotification(String title, String content, int icon) {
        Intent intent = new Intent(this, MainActivity.class);
        // A fixed request code with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent to MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE_PLAY_ACTIVITY, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentIntent(pendingIntent);
        builder.setShowWhen(false);
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setVisibility(Notification.VISIBILITY_SECRET);
        return builder.build();
    }

    /**
     * ActiveAndroid must be initialized before DownloadManager.init, because that call starts
     * DatabaseHelper.check, which updates and queries the lessons table.
     */
    private void init() {
        Configuration.Builder builder = new Configuration.Builder(this);
        builder.setDatabaseName("ydw-V2.db");
        builder.setDatabaseVersion(1);
        builder.addModelClasses(CourseEntity.class, LessonEntity.class, HandoutEntity.class);
        ActiveAndroid.initialize(builder.create());
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.init(this);
    }
}
