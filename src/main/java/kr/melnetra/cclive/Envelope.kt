/*
 * Parses one relay JSON payload into an Envelope: session rows, counts, usage split into two maps,
 * and scalar fields, with defaults for anything absent.
 */
package kr.melnetra.cclive

import org.json.JSONObject

data class Envelope(
    val host: String,
    val seq: Long,
    val pcTime: String,
    val widgetAlive: Boolean,
    val widgetAgeSec: Double,
    val counts: Counts,
    val usage: Map<String, Int>,
    val usageLabels: Map<String, String>,
    val sessions: List<SessionRow>,
) {
    companion object {
        fun from(o: JSONObject): Envelope {
            val rows = mutableListOf<SessionRow>()
            val arr = o.optJSONArray("sessions")
            // A missing sessions array gives an empty list, and array entries that are not objects
            // are skipped instead of failing the parse.
            if (arr != null) for (i in 0 until arr.length()) {
                arr.optJSONObject(i)?.let { rows += SessionRow.from(it) }
            }
            // Numeric usage values go to usage, string values to usageLabels
            val usage = mutableMapOf<String, Int>()
            val usageLabels = mutableMapOf<String, String>()
            o.optJSONObject("usage")?.let { u ->
                for (k in u.keys()) {
                    // Other value types, such as nested objects or booleans, are dropped. Numbers
                    // are truncated by toInt, so 12.7 becomes 12.
                    when (val v = u.opt(k)) {
                        is Number -> usage[k] = v.toInt()
                        is String -> usageLabels[k] = v
                    }
                }
            }
            return Envelope(
                host = o.optString("host"),
                seq = o.optLong("seq"),
                pcTime = o.optString("pcTime"),
                widgetAlive = o.optBoolean("widgetAlive", true),
                widgetAgeSec = o.optDouble("widgetAgeSec", 0.0),
                counts = Counts.from(o.optJSONObject("counts")),
                usage = usage,
                usageLabels = usageLabels,
                sessions = rows,
            )
        }
    }
}
