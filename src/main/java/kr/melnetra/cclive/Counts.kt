/*
 * Four per-status counters read from JSON. A null object yields EMPTY, and missing keys read as 0.
 */
package kr.melnetra.cclive

import org.json.JSONObject

data class Counts(val working: Int, val waiting: Int, val done: Int, val hidden: Int) {
    companion object {
        val EMPTY = Counts(0, 0, 0, 0)
        fun from(o: JSONObject?): Counts = if (o == null) EMPTY else Counts(
            o.optInt("working"), o.optInt("waiting"), o.optInt("done"), o.optInt("hidden")
        )
    }
}
