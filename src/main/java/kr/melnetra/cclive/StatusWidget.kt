package kr.melnetra.cclive

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent

/**
 * 상태 홈 위젯.
 * ↻(ACTION_REFRESH)를 누르면 갱신 중 표시 후 스냅샷을 1회 받는다.
 */
class StatusWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Each widget instance gets its own RemoteViews from its id.
        for (id in ids) mgr.updateAppWidget(id, WidgetUpdater.build(context, id))
        // 목록 데이터를 다시 불러오게 한다.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.wList)
        WidgetUpdater.ensureWork(context)
    }

    override fun onEnabled(context: Context) {
        WidgetUpdater.ensureWork(context)
    }

    /**
     * The refresh broadcast is handled here and returns early; every other action goes to the
     * AppWidgetProvider dispatch.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // 탭 즉시 갱신 중 표시 후 SnapshotWorker가 채운다.
        if (intent.action == ACTION_REFRESH) {
            // The refreshing state is shown right away because the worker only runs once a network
            // is connected.
            WidgetUpdater.showRefreshing(context)
            SnapshotWorker.runOnce(context)
            return
        }
        super.onReceive(context, intent)
    }

    companion object {
        const val ACTION_REFRESH = "kr.melnetra.cclive.WIDGET_REFRESH"
    }
}
