/*
 * Helpers that turn server JSON and session state strings into display values. strList drops blank
 * entries from a JSON string array, and parseIso turns timestamps into epoch milliseconds. The
 * three state functions map the same state strings to a sort rank, a colour resource and a Korean
 * label; an unknown state gets the last rank, the muted colour, or its own raw text. fmtAgo and
 * fmtClock format second counts.
 */
package kr.melnetra.cclive

import org.json.JSONArray

// ── parsing ─────────────────────────────────────────────────────────────────

fun strList(a: JSONArray?): List<String> =
    if (a == null) emptyList()
    else (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }

/**
 * ISO-8601 time to epoch milliseconds; 0 when blank or unparsable. A "Z" time goes through
 * Instant, one with an offset such as "+09:00" through OffsetDateTime.
 */
fun parseIso(s: String): Long {
    if (s.isBlank()) return 0
    return runCatching { java.time.Instant.parse(s).toEpochMilli() }
        .recoverCatching { java.time.OffsetDateTime.parse(s).toInstant().toEpochMilli() }
        .getOrDefault(0)
}

// ── presentation helpers ────────────────────────────────────────────────────

fun stateRank(state: String): Int = when (state) {
    "waiting" -> 0
    "error" -> 1
    "working" -> 2
    "bg" -> 3
    "done" -> 4
    else -> 5
}

fun stateColorRes(state: String): Int = when (state) {
    "waiting" -> R.color.st_waiting
    "error" -> R.color.st_error
    "working" -> R.color.st_working
    "bg" -> R.color.st_bg
    "done" -> R.color.st_done
    else -> R.color.muted
}

fun stateLabel(state: String): String = when (state) {
    "waiting" -> "답변 필요"
    "error" -> "오류"
    "working" -> "진행"
    "bg" -> "백그라운드"
    "done" -> "완료"
    else -> state
}

fun fmtAgo(sec: Long): String = when {
    sec < 0 -> "—"
    sec < 60 -> "${sec}초 전"
    // Integer division rounds down, so 125 seconds gives "2분 전" and 7300 gives "2시간 전".
    sec < 3600 -> "${sec / 60}분 전"
    else -> "${sec / 3600}시간 전"
}

fun fmtClock(sec: Int): String {
    // Zero or negative gives an empty string, so a missing duration adds no visible text.
    if (sec <= 0) return ""
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    // For example, 3725 seconds gives "1:02:05" and 125 gives "2:05"; minutes are not zero-padded
    // when there is no hour part.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
