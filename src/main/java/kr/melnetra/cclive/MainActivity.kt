package kr.melnetra.cclive

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.launch
import kr.melnetra.cclive.databinding.ActivityMainBinding

/** 실시간 세션 화면 — 개수 줄, PC 연결, 세션 카드, 업데이트 배너. */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private val adapter = SessionAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 페어링 전이면 페어링 화면으로.
        if (!Prefs.paired(this)) {
            startActivity(Intent(this, PairActivity::class.java))
            finish()
            return
        }
        Insets.edgeToEdge(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Insets.applyToRoot(binding.root)
        setSupportActionBar(binding.toolbar)

        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.swipe.setOnRefreshListener { LiveClient.restart() }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { LiveClient.state.collect { render(it) } }
        }
        checkUpdate()

        if (Prefs.alwaysLive(this)) LiveService.start(this)
        // Android 13+ 알림 권한 — 화면을 새로 열 때 아직 없으면 한 번 묻는다.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    override fun onStart() {
        super.onStart()
        LiveClient.retain()
    }

    override fun onStop() {
        LiveClient.release()
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_refresh -> { LiveClient.restart(); true }
        R.id.action_settings -> { startActivity(Intent(this, SettingsActivity::class.java)); true }
        else -> super.onOptionsItemSelected(item)
    }

    private fun render(st: LiveClient.State) {
        val env = st.envelope
        val n = env?.counts ?: Counts.EMPTY
        binding.cWorking.text = getString(R.string.strip_working, n.working)
        binding.cWaiting.text = getString(R.string.strip_waiting, n.waiting)
        binding.cDone.text = getString(R.string.strip_done, n.done)

        // 위젯과 같은 점 색
        binding.pcDot.setBackgroundResource(when (st.pcLink) {
            "live" -> R.drawable.dot_live
            "stale" -> R.drawable.dot_waiting
            "offline" -> R.drawable.dot_offline
            else -> R.drawable.dot_muted
        })
        val link = when (st.pcLink) {
            "live" -> "PC 연결"; "stale" -> "신호 지연"; "offline" -> "신호 끊김"; else -> "PC 확인 중"
        }
        binding.pcAge.text = "$link · ${fmtAgo(st.pcAgeSec())}"

        val rows = env?.sessions ?: emptyList()
        adapter.submit(rows)
        binding.empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE

        // 휴대폰 쪽 연결 문제만 배너로
        val trouble = !st.connected && st.error.isNotBlank()
        binding.phoneBanner.text = st.error
        binding.phoneBanner.visibility = if (trouble) View.VISIBLE else View.GONE
        // 당겨서 새로고침은 다음 프레임이나 실패에서 멈춘다.
        if (env != null || trouble) binding.swipe.isRefreshing = false
    }

    /** GET /latest — 앱보다 높은 versionCode면 배너를 띄우고, 탭하면 url을 연다. 실패하면 숨긴다. */
    private fun checkUpdate() {
        binding.updateBanner.visibility = View.GONE
        lifecycleScope.launch {
            val o = runCatching { Api(this@MainActivity).latest() }.getOrNull() ?: return@launch
            val own = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
            if (o.optLong("versionCode") <= own) return@launch
            binding.updateBanner.text = "새 버전 ${o.optString("versionName")} — 탭하여 받기"
            binding.updateBanner.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(o.optString("url"))))
            }
            binding.updateBanner.visibility = View.VISIBLE
        }
    }
}
