package util

object MathUtils {
    // Keeps the value within 0..max; a negative max gives 0
    fun clamp(value: Float, max: Float): Float = value.coerceAtMost(max).coerceAtLeast(0f)
}
