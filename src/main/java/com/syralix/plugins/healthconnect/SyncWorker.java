package com.syralix.plugins.healthconnect;

import android.content.Context;
import android.os.PowerManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * WorkManager job that only hands off to SyncService. It reports success even when the sync is
 * skipped, so WorkManager never retries it.
 */
public class SyncWorker extends Worker {

  private final Context context;
  private static final String TAG = "hcbs.sw";
  public SyncWorker(Context context, WorkerParameters params) {
    super(context, params);
    this.context = context;
  }

  @Override
  public Result doWork() {
      String packageName = context.getPackageName();
      PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

      // Only start the background sync when the app is exempt from battery optimizations
      if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
        SyncService.startService(getApplicationContext(),SyncService.ACTION_INBACKGROUND_SYNC);
      }
      // Indicate whether the work finished successfully with the Result
      return Result.success();

  }
}
