// Stand-in for AndroidX WorkManager's PeriodicWorkRequest: a worker class and its period.
package androidx.work;

import java.util.concurrent.TimeUnit;

public final class PeriodicWorkRequest {

    final Class<? extends ListenableWorker> workerClass;
    final long periodMillis;

    private PeriodicWorkRequest(Class<? extends ListenableWorker> workerClass, long periodMillis) {
        this.workerClass = workerClass;
        this.periodMillis = periodMillis;
    }

    public static final class Builder {

        private final PeriodicWorkRequest request;

        public Builder(Class<? extends ListenableWorker> workerClass, long repeatInterval, TimeUnit repeatIntervalTimeUnit) {
            // Keeps any period; WorkManager raises a period under fifteen minutes to fifteen.
            request = new PeriodicWorkRequest(workerClass, repeatIntervalTimeUnit.toMillis(repeatInterval));
        }

        public PeriodicWorkRequest build() {
            return request;
        }
    }
}
