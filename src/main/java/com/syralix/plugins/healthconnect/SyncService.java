/*
 * Runs health sync jobs as a foreground service, and the intent action picks the job. Each sync
 * action posts a low-importance notification under its own ID (1 background, 2 on open, 3 day
 * sync), then runs the Utils work on a new thread. The service leaves the foreground and stops
 * itself when that work ends or throws. The on-open sync waits ten seconds on the main looper
 * before its thread starts. A bound client can reach the instance through LocalBinder and set
 * callable to get the day-sync result: 1 for true, 0 for false, -1 on an exception.
 */
package com.syralix.plugins.healthconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.TrafficStats;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;

public class SyncService extends Service {
    private static final String CHANNEL_ID = "syncing";
    private static final Integer NOTIFICATION_ID = 10;
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    public static final String ACTION_ONOPEN_SYNC = "ACTION_OPEN_SYNC"; //2
    public static final String ACTION_INBACKGROUND_SYNC = "ACTION_BACKGROUND_SYNC"; //1
    public static final String ACTION_SYNC_DAYS = "ACTION_SYNC_DAYS"; //3
    private static final String TAG = "hcbs.ss";

    /**
     * Returned to every binding client so that it can reach this service instance.
     */
    IBinder mBinder = new LocalBinder();
    /**
     * Set by a bound client before a day sync, and reset to null after it reports so that a later
     * sync does not reuse it.
     */
    public CallableArg<Integer> callable = null;


    @Override
    public IBinder onBind(Intent intent) {
      return mBinder;
    }

    public class LocalBinder extends Binder
    {
      public SyncService getInstance()
      {
        return SyncService.this;
      }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      super.onStartCommand(intent, flags,startId);
        if (intent != null) {
          switch (intent.getAction()) {
            case ACTION_START_FOREGROUND_SERVICE:
              // Only posts the notification with ID 10; no work runs, and the service stays in the
              // foreground until a stop action arrives.
              startForegroundService(NOTIFICATION_ID);
              break;
            case ACTION_INBACKGROUND_SYNC:
              // Work starts only if the notification could be posted; otherwise nothing runs.
              if (startForegroundService(1)) {
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      // Tags this thread's network traffic with the job number so that it can be
                      // told apart in traffic statistics.
                      TrafficStats.setThreadStatsTag(1);
                      Utils instance = Utils.newInstance(getApplicationContext());
                      instance.taskInbackground();
                      // The service is stopped both on success and on any Exception, so the
                      // notification does not outlive the job.
                      stopForegroundService(1);
                    } catch (Exception v)
                    {
                      stopForegroundService(1);
                    }
                  }
                }).start();
              }
              break;

            case ACTION_SYNC_DAYS:
              if (startForegroundService(3)) {
                new Thread(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      TrafficStats.setThreadStatsTag(3);
                      Utils instance = Utils.newInstance(getApplicationContext());
                      // The "days" extra must hold a JSON array string; otherwise the catch
                      // stops the service and reports -1.
                      JSONArray arr = new JSONArray(intent.getExtras().getString("days"));
                      boolean result = instance.syncDays(arr,false,false);
                      // The service stops before the callback runs, so the client hears the result
                      // after the foreground state has ended.
                      stopForegroundService(3);
                      if (callable != null) {
                        // Maps true to 1 and false to 0; if the callback throws here, the catch
                        // below calls it again with -1.
                        callable.call(result ? 1 : 0);
                        callable = null;
                      }

                    } catch (Exception v)
                    {
                      stopForegroundService(3);
                      if (callable != null)
                        try {
                          callable.call(-1);
                        } catch (Exception e) {
                        }
                      callable = null;
                    }
                  }
                }).start();

              }
              break;
            case ACTION_ONOPEN_SYNC:
              if (startForegroundService(2)) {
                // A main-looper handler delays the thread by 10000 ms, and notification 2 stays up
                // while it waits.
                final Handler wait = new Handler(getMainLooper());
                wait.postDelayed(new Runnable() {
                  @Override
                  public void run() {

                        new Thread(new Runnable() {
                          @Override
                          public void run() {
                            try {
                              TrafficStats.setThreadStatsTag(2);
                              Utils instance = Utils.newInstance(getApplicationContext());
                              instance.taskOnopen();
                              stopForegroundService(2);
                            }
                            catch (Exception v)
                            {
                              stopForegroundService(2);
                            }
                          }
                        }).start();

                      }
                },10000);

              }
              break;
            case ACTION_STOP_FOREGROUND_SERVICE:
              // Ends the foreground state and the whole service, whatever job may be running.
              stopForegroundService(NOTIFICATION_ID);
              break;
          }
        }

        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY;
    }
    private boolean startForegroundService(Integer whichProcess) {
      try {

        // Creating a channel again with an existing ID is allowed, so this runs on every start.
        NotificationChannel channel = new NotificationChannel(
          CHANNEL_ID, "Syncing Health Connect",
          NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(
          "When the app is syncing Health Connect with the website."
        );
        NotificationManager notificationManager = getSystemService(
          NotificationManager.class
        );
        notificationManager.createNotificationChannel(channel);
        Intent notificationIntent = new Intent();
        PendingIntent pendIntent = PendingIntent.getActivity(
          this,
          0,
          notificationIntent,
          PendingIntent.FLAG_IMMUTABLE
        );
        String msg = "Syncing the latest from Health Connect to the website";
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
          .setContentTitle("Syncing Health Connect")
          .setContentText(msg)
          .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendIntent)
                .build();

        // From Android 10, the foreground service type is taken from the types declared in the
        // manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          startForeground(
                  whichProcess,
                  notification,
                  ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                );
        else
          startForeground(whichProcess,notification);

        return true;
      }
      catch (Exception e)
      {
        Log.d(TAG, "error." + e.getMessage());
        // Any failure, such as the system refusing a foreground start, is logged and returned as
        // false, so the caller skips the job.
        return false;
      }
    }

    /**
     * The ID is not used: stopForeground(true) removes the current notification and stopSelf ends
     * the service, so whichever job calls this stops the whole service.
     */
    private void stopForegroundService(Integer whichProcess) {
        stopForeground(true);
        stopSelf();
      }
    /**
     * Sends the action to the service as a foreground start; a failure to start is swallowed, so
     * callers get no signal.
     */
    public static void startService(Context context,String action) {
      try {
        Intent startIntent = new Intent(context, SyncService.class);
        startIntent.setAction(action);
        context.startForegroundService(startIntent);
      }
      catch (Exception e)
      {

      }
      }

  }
