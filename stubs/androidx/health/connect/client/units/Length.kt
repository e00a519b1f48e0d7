// Stand-in for Health Connect's Length.
package androidx.health.connect.client.units

class Length private constructor(val inMeters: Double) {
    companion object {
        @JvmStatic
        fun meters(value: Double) = Length(value)
    }
}
