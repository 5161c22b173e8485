package kr.melnetra.cclive

import android.content.Intent
import android.widget.RemoteViewsService

/** 위젯 목록의 어댑터 서비스. */
class WidgetListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = WidgetListFactory(applicationContext)
}
