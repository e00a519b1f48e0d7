// Stand-in for AndroidX WorkManager's WorkerParameters, handed to each worker it constructs.
package androidx.work;

public final class WorkerParameters {}
