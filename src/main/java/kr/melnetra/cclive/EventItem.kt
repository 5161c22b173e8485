package kr.melnetra.cclive

import org.json.JSONObject

/** 상태 전환 이벤트 하나 — events 프레임의 항목, 또는 푸시 데이터. */
data class EventItem(
    val id: String,
    val to: String,
    val notify: String,
    val confirmed: Boolean,
    val name: String,
    val text: String,
    val project: String,
    val turnSec: Int,
    val ts: String,
) {
    companion object {
        /**
         * An item with no transition ("to") gives null. optBoolean/optInt also read the string
         * values a push's data carries ("true", "42").
         */
        fun from(o: JSONObject): EventItem? {
            val to = o.optString("to")
            if (to.isBlank()) return null
            return EventItem(
                o.optString("id"), to, o.optString("notify"), o.optBoolean("confirmed"),
                o.optString("name"), o.optString("text"), o.optString("project"),
                o.optInt("turnSec"), o.optString("ts"),
            )
        }
    }
}
