/*
 * Captures the device log into a timestamped file in a heatwise folder on external storage.
 * onStartCommand starts one logcat process and, in debug builds, an ongoing notification; repeated
 * starts do nothing while logging is active. Logging ends either in onDestroy, which opens the
 * file for editing, or in onTaskRemoved, which shows the file's path in a toast. Both paths cancel
 * the notification.
 */
package com.bosch.rrc.app.util.log;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;

import java.io.File;
import java.io.IOException;

public class LogService extends Service {


    /**
     * A non-null process is the only logging flag; isLogging and the start and stop paths all rely
     * on it.
     */
    private Process process;
    private File logFile;

    private File createLogFile() {
        String fileName = "logcat_" + System.currentTimeMillis() + ".txt";

        File logDirectory = new File(Environment.getExternalStorageDirectory(), "heatwise");
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        return new File(logDirectory, fileName);
    }

    private void cancelNotification() {
        if (FcmPrefs.isDebugBuild()) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the same id as showNotification, so this removes that notification.
            notificationManager.cancel(123124);
        }
    }

    private void showNotification() {
        if (FcmPrefs.isDebugBuild()) {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher_labeled))
                    .setContentTitle("Logging started")
                    .setContentText("Open Heatwise");

            Intent resultIntent = new Intent(this, Login.class);
            // TaskStackBuilder adds Login's declared parent activities, so back navigation from
            // the notification behaves as if Login had been opened inside the app.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(Login.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification note = mBuilder.build();
            // Marking the notification ongoing keeps the user from swiping it away while logging
            // runs.
            note.flags = Notification.FLAG_ONGOING_EVENT;
            notificationManager.notify(123124, note);
        }
    }

    public boolean isLogging() {
        return process != null;
    }

    public void startLogging() throws IOException {
        logFile = createLogFile();
        // Clearing the logcat buffer first means the file starts with entries from this session
        // instead of older history.
        Runtime.getRuntime().exec("logcat -c");
        // With -f the logcat process writes the file itself, and it keeps running until
        // stopLogging destroys it.
        process = Runtime.getRuntime().exec("logcat -v time -f " + logFile.getAbsolutePath());
    }

    public File stopLogging() {
        // Precondition: logging is active. Otherwise process is null and this throws, which is why
        // both callers check isLogging first.
        process.destroy();
        process = null;
        return logFile;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (isLogging()) {
            File logFile = stopLogging();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_EDIT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Offers the finished log to any app that handles ACTION_EDIT for text/plain; NEW_TASK
            // is required to start an activity from a service context.
            intent.setDataAndType(Uri.fromFile(logFile), "text/plain");
            startActivity(intent);
            cancelNotification();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLogging()) {
            try {
                startLogging();
                showNotification();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(LogService.this, "Error logging: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // NOT_STICKY means that if the system kills the service it is not restarted, so logging
        // does not resume on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (isLogging()) {
            File logFile = stopLogging();
            Toast.makeText(LogService.this, "Logging written to file: " + logFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
            cancelNotification();
        }
        super.onTaskRemoved(rootIntent);
    }
}
