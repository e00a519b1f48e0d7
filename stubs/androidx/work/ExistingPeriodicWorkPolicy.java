// Stand-in for AndroidX WorkManager's ExistingPeriodicWorkPolicy.
package androidx.work;

/**
 * Only KEEP here; WorkManager's enum also has REPLACE.
 */
public enum ExistingPeriodicWorkPolicy {
    KEEP
}
