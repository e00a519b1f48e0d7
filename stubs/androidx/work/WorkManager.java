// Stand-in for AndroidX WorkManager: unique periodic work kept by name and timed by Android's
// clock on the main looper; each period a new worker is constructed and its doWork runs on a
// background thread.
package androidx.work;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WorkManager {

    private static final Map<Context, WorkManager> INSTANCES = new WeakHashMap<>();

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Held only in memory, so the schedule ends with the process; WorkManager stores work and
     * keeps it across restarts.
     */
    private final Map<String, Runnable> uniqueWork = new HashMap<>();

    private WorkManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized WorkManager getInstance(Context context) {
        return INSTANCES.computeIfAbsent(context.getApplicationContext(), WorkManager::new);
    }

    public synchronized void enqueueUniquePeriodicWork(
        String uniqueWorkName,
        ExistingPeriodicWorkPolicy existingPeriodicWorkPolicy,
        PeriodicWorkRequest request
    ) {
        if (uniqueWork.containsKey(uniqueWorkName)) {
            return;
        }
        Runnable period = new Runnable() {
            @Override
            public void run() {
                executor.execute(() -> runWorker(request.workerClass));
                handler.postDelayed(this, request.periodMillis);
            }
        };
        uniqueWork.put(uniqueWorkName, period);
        // The first run waits a whole period; WorkManager may run new periodic work at once.
        handler.postDelayed(period, request.periodMillis);
    }

    public synchronized void cancelUniqueWork(String uniqueWorkName) {
        Runnable period = uniqueWork.remove(uniqueWorkName);
        if (period != null) {
            handler.removeCallbacks(period);
        }
    }

    private void runWorker(Class<? extends ListenableWorker> workerClass) {
        try {
            ListenableWorker worker = workerClass
                .getConstructor(Context.class, WorkerParameters.class)
                .newInstance(appContext, new WorkerParameters());
            ((Worker) worker).doWork();
        } catch (ReflectiveOperationException e) {
            Log.e("WorkManager", "could not run " + workerClass.getName(), e);
        }
    }
}
