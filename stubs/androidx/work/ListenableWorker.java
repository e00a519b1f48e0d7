// Stand-in for AndroidX WorkManager's ListenableWorker and its Result.
package androidx.work;

import android.content.Context;

public abstract class ListenableWorker {

    private final Context appContext;

    /**
     * workerParams is ignored; only the context is kept.
     */
    public ListenableWorker(Context appContext, WorkerParameters workerParams) {
        this.appContext = appContext;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public static class Result {

        public static Result success() {
            return new Result();
        }
    }
}
