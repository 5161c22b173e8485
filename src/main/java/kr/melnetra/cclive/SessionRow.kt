/*
 * Holds one session's data for a row of a conversation card as an immutable value built from a
 * JSON object. The companion's from reads every field by key with org.json's opt getters, so a
 * missing or mistyped key yields a default value (zero, false or a fallback string) instead of
 * throwing. hookState is the only nullable field, and both list fields are built by strList from
 * optional arrays.
 */
package kr.melnetra.cclive

import org.json.JSONObject

/**
 * 대화 카드의 한 행을 구성하는 세션 데이터.
 */
data class SessionRow(
    val id: String,
    val agent: String,
    val state: String,
    val hookState: String?,
    val name: String,
    val project: String,
    val activity: String,
    val ctxPct: Int,
    val ctxLim: Int,
    val stuck: Boolean,
    val staleLvl: Int,
    val reason: String,
    val todoDone: Int,
    val todoTotal: Int,
    val todoActive: String,
    val subN: Int,
    val bgN: Int,
    val bgLabels: List<String>,
    val waitSec: Int,
    val turnSec: Int,
    val idleSec: Int,
    val toolSec: Int,
    val turnTs: String,
    val startedAt: String,
    val toolInProgress: String,
    val steps5: List<String>,
    val instr: String,
    val lastText: String,
    val qText: String,
) {
    /**
     * from trusts the JSON keys to match the property names exactly, so renaming a property here
     * also means renaming its key. isNull is true both for an explicit JSON null and for an absent
     * key, so {"hookState":null} and {} both give null, while {"hookState":"x"} gives "x".
     */
    companion object {
        /** JSONObject 한 행 → SessionRow. hookState만 JSON null을 null로 유지한다. */
        fun from(o: JSONObject): SessionRow = SessionRow(
            id = o.optString("id"),
            agent = o.optString("agent"),
            state = o.optString("state"),
            hookState = if (o.isNull("hookState")) null else o.optString("hookState"),
            name = o.optString("name"),
            project = o.optString("project"),
            activity = o.optString("activity"),
            ctxPct = o.optInt("ctxPct"),
            ctxLim = o.optInt("ctxLim"),
            stuck = o.optBoolean("stuck"),
            staleLvl = o.optInt("staleLvl"),
            reason = o.optString("reason"),
            todoDone = o.optInt("todoDone"),
            todoTotal = o.optInt("todoTotal"),
            todoActive = o.optString("todoActive"),
            subN = o.optInt("subN"),
            bgN = o.optInt("bgN"),
            bgLabels = strList(o.optJSONArray("bgLabels")),
            waitSec = o.optInt("waitSec"),
            turnSec = o.optInt("turnSec"),
            idleSec = o.optInt("idleSec"),
            toolSec = o.optInt("toolSec"),
            turnTs = o.optString("turnTs"),
            startedAt = o.optString("startedAt"),
            toolInProgress = o.optString("toolInProgress"),
            steps5 = strList(o.optJSONArray("steps5")),
            instr = o.optString("instr"),
            lastText = o.optString("lastText"),
            qText = o.optString("qText"),
        )
    }
}
