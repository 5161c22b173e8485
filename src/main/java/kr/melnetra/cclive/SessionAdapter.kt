/*
 * Shows session rows in a RecyclerView as cards with a tinted dot, a name, a second line that
 * depends on state, a wait clock, a joined chip line and an expandable detail block. submit
 * replaces the whole sorted snapshot, and bind fills each holder from its row. Expansion is kept
 * in an id set owned by the adapter, so it survives resorting and new snapshots. A tap toggles the
 * id and rebinds only that position.
 */
package kr.melnetra.cclive

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import kr.melnetra.cclive.databinding.ItemSessionBinding

class SessionAdapter : RecyclerView.Adapter<SessionAdapter.VH>() {

    private var rows: List<SessionRow> = emptyList()
    /**
     * Ids of expanded rows; they are added and removed only by taps, never by submit.
     */
    private val expanded = HashSet<String>()

    /** 새 스냅샷 제출 — 상태 순위, 그다음 대기 시간이 긴 순으로 정렬한다. */
    fun submit(list: List<SessionRow>) {
        // Stable sort, ascending rank, then by negated waitSec: at equal rank, waits of 30 and 120
        // seconds order as 120 then 30, and full ties keep their input order.
        rows = list.sortedWith(compareBy({ stateRank(it.state) }, { -it.waitSec }))
        // Rebinds every row, with no diffing against the previous snapshot.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = rows.size

    inner class VH(private val b: ItemSessionBinding) : RecyclerView.ViewHolder(b.root) {

        fun bind(s: SessionRow) {
            val c = b.root.context

            // ── 머리줄: 점 + 이름 ──────────────────────────────────────────
            b.dot.setBackgroundResource(R.drawable.dot_base)
            b.dot.backgroundTintList =
                ContextCompat.getColorStateList(c, stateColorRes(s.state))
            // A blank name falls back to the first eight characters of the id, or the whole id if
            // it is shorter.
            b.name.text = s.name.ifBlank { s.id.take(8) }
            b.project.text = s.project
            b.project.visibility = if (s.project.isBlank()) View.GONE else View.VISIBLE

            // ── 둘째 줄: 상태 한 문장 (상태별) ─────────────────────────────
            val second = when (s.state) {
                "waiting" -> s.qText.ifBlank { s.reason }
                "done" -> s.lastText
                else -> s.activity
            }
            b.line2.text = second
            b.line2.visibility = if (second.isBlank()) View.GONE else View.VISIBLE

            // ── 대기 시간 ──────────────────────────────────────────────────
            val clock = if (s.state == "waiting") fmtClock(s.waitSec) else ""
            b.clock.text = clock
            b.clock.visibility = if (clock.isBlank()) View.GONE else View.VISIBLE

            // ── 신호 한 줄: ctx · 서브에이전트 · 백그라운드 · 할 일 ──────────
            val chips = ArrayList<String>()
            if (s.ctxPct > 0) chips.add("ctx ${s.ctxPct}%")
            if (s.subN > 0) chips.add("↳${s.subN}")
            if (s.bgN > 0) chips.add("⌁${s.bgN}")
            if (s.todoTotal > 0) chips.add("todo ${s.todoDone}/${s.todoTotal}")
            // A staleLvl of 1 and one of 2 or more give different labels; 0 or less adds none.
            if (s.staleLvl == 1) chips.add("정체")
            if (s.staleLvl >= 2) chips.add("멈춤?")
            if (s.stuck) chips.add("막힘")
            b.chips.text = chips.joinToString("  ·  ")
            b.chips.visibility = if (chips.isEmpty()) View.GONE else View.VISIBLE

            // ── 펼침: 도구/할일/백그라운드/단계 목록/요청 본문 ────────────────
            val isOpen = expanded.contains(s.id)
            b.expand.visibility = if (isOpen) View.VISIBLE else View.GONE
            // Detail text is built only when the row is open; a closed view keeps its old text but
            // stays hidden.
            if (isOpen) {
                val ex = StringBuilder()
                if (s.toolInProgress.isNotBlank()) ex.append("도구 · ").append(s.toolInProgress).append('\n')
                if (s.todoActive.isNotBlank()) ex.append("할일 · ").append(s.todoActive).append('\n')
                if (s.bgLabels.isNotEmpty()) ex.append("백그라운드 · ").append(s.bgLabels.joinToString(", ")).append('\n')
                if (s.steps5.isNotEmpty()) {
                    ex.append('\n')
                    for (step in s.steps5) ex.append("· ").append(step).append('\n')
                }
                if (s.instr.isNotBlank()) ex.append("\n요청 · ").append(s.instr)
                // trim drops the leading newline that the steps or request add when nothing comes
                // before them.
                b.expand.text = ex.toString().trim().ifBlank { "표시할 상세가 없습니다" }
            }

            b.root.setOnClickListener {
                if (expanded.contains(s.id)) expanded.remove(s.id) else expanded.add(s.id)
                val pos = bindingAdapterPosition
                // NO_POSITION means the holder is no longer bound, so the toggle only takes effect
                // on its next bind.
                if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemSessionBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(rows[position])
    }
}
