/*
 * Compares dotted numeric versions part by part. It returns null for anything else, which
 * UpdateChecker relies on to reject odd tags.
 */
package app.update

/** Orders dotted version numbers such as "1.10.2"; a missing part counts as 0. */
object VersionComparator {
    private val dotted = Regex("\\d+(\\.\\d+)*")

    /** Negative, zero or positive as [a] is older than, the same as or newer than [b]; null when either isn't a dotted number. */
    fun compare(a: String, b: String): Int? {
        if (!dotted.matches(a) || !dotted.matches(b)) return null
        val left = a.split('.').map { it.toBigInteger() }
        val right = b.split('.').map { it.toBigInteger() }
        for (i in 0 until maxOf(left.size, right.size)) {
            // 1.10.2 against 1.9 first differs at the second part, where 10 beats 9, so the result
            // is positive; 1.0 and 1.0.0 are equal. BigInteger lets parts of any length compare
            // without overflow.
            val order = left.getOrElse(i) { 0.toBigInteger() }.compareTo(right.getOrElse(i) { 0.toBigInteger() })
            if (order != 0) return order
        }
        return 0
    }
}
