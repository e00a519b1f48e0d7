// Stand-in for Health Connect's AggregateMetric: how one total is computed from records.
package androidx.health.connect.client.aggregate

import androidx.health.connect.client.records.Record

class AggregateMetric<T : Any>(internal val aggregate: (List<Record>) -> T)
