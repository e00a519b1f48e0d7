// Stand-in for Health Connect's AggregationResult: the totals of the requested metrics.
package androidx.health.connect.client.aggregate

class AggregationResult internal constructor(private val values: Map<AggregateMetric<*>, Any>) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(metric: AggregateMetric<T>): T? = values[metric] as T?
}
