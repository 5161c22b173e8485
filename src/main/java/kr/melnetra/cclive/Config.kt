/*
 * Shared constants: default relay URL, reconnect backoff bounds in milliseconds, caps, intervals
 * and quiet-hour bounds.
 */
package kr.melnetra.cclive

object Config {
    const val DEFAULT_BASE_URL = "https://relay.example"
    const val BACKOFF_MIN_MS = 1_000L
    const val BACKOFF_MAX_MS = 30_000L
    const val SEEN_EVENT_CAP = 200
    const val WIDGET_WORK_MINUTES = 15L
    const val WS_PING_SEC = 180L
    const val QUIET_FROM_HOUR = 23
    const val QUIET_TO_HOUR = 8
}
