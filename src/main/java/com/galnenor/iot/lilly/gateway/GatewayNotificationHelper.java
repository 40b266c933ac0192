/*
 * Builds notifications on one fixed channel, making sure the channel exists first. createChannel
 * does its setup once and caches the NotificationManager taken from the application instance. On
 * Android O and later it also registers a high-importance channel, because from O on a
 * notification is only shown on an existing channel. buildNotification calls createChannel every
 * time, then returns the notification without posting it.
 */
package com.galnenor.iot.lilly.gateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galnenor.iot.lilly.IoTApplication;
import com.galnenor.iot.lilly.R;

public class GatewayNotificationHelper {

    private static String CHANNEL_ID = "myChannelId";
    private static String channelName = "医药网关";
    private static String channelDescription = "医药网关正在运行";
    private static NotificationManager notificationManager;
    public static void createChannel(){
        // The cached manager doubles as the done flag, so later calls do nothing.
        if(notificationManager != null){

        }else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(channelDescription);
                notificationManager = (NotificationManager) IoTApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }else {
                notificationManager = (NotificationManager) IoTApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            }
        }
    }
    public static Notification buildNotification(Context context,String title,String content,int priority){
        GatewayNotificationHelper.createChannel();
        // setPriority affects display only before Android O; from O on, the channel's importance
        // applies.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher_medical)
                .setLargeIcon(BitmapFactory.decodeResource(IoTApplication.getInstance().getResources(), R.drawable.applicon))
                .setPriority(priority)
                .build();
    }
}
