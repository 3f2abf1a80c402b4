/*
 * Posts notifications on the "default" channel, which the constructor creates on Android O and
 * later. show and showResource resolve string resources. showNotification builds the notification
 * with createBuilder, attaches a PendingIntent that opens Login with the text as the
 * "notification_extra" extra, and passes it to notifyIfEnabled with the caller's id.
 */
package com.bosch.rrc.app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;

public class NotificationService {
    public enum Type {
        LOCAL,
        EXTERN
    }

    private final Context context;

    public NotificationService(Context context)
    {
        this.context = context;
        createChannel(context);
    }

    public static void show(Context context, int header, int text, Type type, int notificationId)
    {
        NotificationService notificationService = new NotificationService(context);
        notificationService.showResource(header, text, type, notificationId);
    }

    /**
     * Draws the front drawable over the back one at the top-left corner. The result takes the back
     * image's size and config, and the front image is not scaled.
     */
    private Bitmap loadCombinedIcon(int back, int front)
    {
        Bitmap backImage = BitmapFactory.decodeResource(this.context.getResources(), back);
        Bitmap frontImage = BitmapFactory.decodeResource(this.context.getResources(), front);
        return overlayBitmaps(backImage, frontImage);
    }

    private Bitmap overlayBitmaps(Bitmap bmp1, Bitmap bmp2)
    {
        Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bmp1, new Matrix(), null);
        canvas.drawBitmap(bmp2, new Matrix(), null);
        return bmOverlay;
    }

    public NotificationCompat.Builder createBuilder(String header, String text)
    {
        // The channel id must match the one registered in createChannel, or Android O and later
        // will not show the notification.
        return new NotificationCompat.Builder(this.context, "default")
            .setSmallIcon(R.drawable.logo)
            .setLargeIcon(loadCombinedIcon(R.drawable.ic_launcher, R.drawable.ic_launcher_label))
            .setContentTitle(header)
            .setContentText(text)
            .setTicker(text)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
            .setDefaults(-1);
    }

    public void createChannel(Context context)
    {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Channels exist only from Android O on, so older versions need no setup.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("default", "Example notifications", importance);
        channel.setDescription("");
        notificationManager.createNotificationChannel(channel);
    }

    public void showResource(int header, int text, Type type, int notificationId)
    {
        showNotification(this.context.getString(header), this.context.getString(text), type, notificationId);
    }

    public void notifyIfEnabled(NotificationCompat.Builder builder, Type type, int notificationId)
    {
        // Type has only these two values, so every non-null type posts the notification and only
        // null skips it.
        if (type == Type.LOCAL || type == Type.EXTERN)
        {
            ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
        }
    }

    public void showNotification(String title, String text, Type type, int notificationId)
    {
        NotificationCompat.Builder builder = createBuilder(title, text);

        String bodyText = text;

        Intent contentIntent = new Intent(this.context, Login.class);
        contentIntent.putExtra("notification_extra", bodyText);
        // The notification id doubles as the request code, so each id keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT puts the new text into one that already exists for that id.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this.context, notificationId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentPendingIntent);

        notifyIfEnabled(builder, type, notificationId);
    }
}
