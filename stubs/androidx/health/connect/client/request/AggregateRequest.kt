// Stand-in for Health Connect's AggregateRequest.
package androidx.health.connect.client.request

import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.time.TimeRangeFilter

/**
 * Unlike Health Connect's AggregateRequest, this stub takes no dataOriginFilter, which there
 * defaults to an empty set.
 */
class AggregateRequest(val metrics: Set<AggregateMetric<*>>, val timeRangeFilter: TimeRangeFilter)
