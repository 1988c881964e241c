/*
 * Registers the app's notification channels on Android O and later. Each method does nothing for a
 * null context, an earlier API level or a missing NotificationManager. Creating a channel whose id
 * already exists does not reset the user's settings for it, so these methods can run at every
 * startup.
 */
package com.garrotec.podcaster;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.garrotec.tomleykis.R;

public class NotificationChannels
{
    public static void createPushChannel( Context context )
    {
        if ( context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationManager notificationManager = ( NotificationManager )context.getSystemService( Context.NOTIFICATION_SERVICE );
            if ( notificationManager != null )
            {
                String name = context.getString( R.string.push_channel_name );
                String description = context.getString( R.string.push_channel_description );

                // Push messages get default importance with a badge and blue lights, unlike the
                // low-importance, badge-free channels below.
                NotificationChannel channel = new NotificationChannel( "playapod_push", name, NotificationManager.IMPORTANCE_DEFAULT );
                channel.setDescription( description );
                channel.setShowBadge( true );

                channel.enableLights( true );
                channel.setLightColor( Color.BLUE );
                // VISIBILITY_PRIVATE shows only a redacted version of the notification on a secure
                // lock screen.
                channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );

                notificationManager.createNotificationChannel( channel );
                // The "playapod_default" channel is deleted each time the push channel is created.
                notificationManager.deleteNotificationChannel("playapod_default");
            }
        }
    }

    public static void createMediaChannel( Context context )
    {
        if ( context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationManager notificationManager = ( NotificationManager )context.getSystemService( Context.NOTIFICATION_SERVICE );
            if ( notificationManager != null )
            {
                String name = context.getString( R.string.media_channel_name );
                String description = context.getString( R.string.media_channel_description );

                // Low importance with lights off and no badge keeps frequently updated
                // notifications quiet.
                NotificationChannel channel = new NotificationChannel( "playapod_media", name, NotificationManager.IMPORTANCE_LOW );
                channel.setDescription( description );
                channel.setShowBadge( false );

                channel.enableLights( false );
                // Clearing the sound removes the channel sound that would otherwise play.
                channel.setSound( null, null );
                channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
                notificationManager.createNotificationChannel( channel );
            }
        }
    }

    public static void createAppChannel( Context context )
    {
        if ( context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
        {
            NotificationManager notificationManager = ( NotificationManager )context.getSystemService( Context.NOTIFICATION_SERVICE );
            if ( notificationManager != null )
            {
                String name = context.getString( R.string.app_channel_name );
                String description = context.getString( R.string.app_channel_description );

                // Set up like the media channel, except that the light setting is left at the
                // platform default.
                NotificationChannel channel = new NotificationChannel( "playapod_app", name, NotificationManager.IMPORTANCE_LOW );
                channel.setDescription( description );
                channel.setShowBadge( false );

                channel.setSound( null, null );
                channel.setLockscreenVisibility( Notification.VISIBILITY_PRIVATE );
                notificationManager.createNotificationChannel( channel );
            }
        }
    }
}
