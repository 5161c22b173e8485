package kr.melnetra.cclive

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kr.melnetra.cclive.databinding.ActivityPairBinding

/** 페어링 — 릴레이 주소와 PC가 보여주는 6자리 코드로 토큰을 받는다. */
class PairActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPairBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Insets.edgeToEdge(this)
        binding = ActivityPairBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Insets.applyToRoot(binding.root)

        binding.server.setText(Prefs.baseUrl(this))
        binding.btnPair.setOnClickListener {
            val code = binding.code.text.toString().trim()
            // 6자리가 아니면 요청 없이 안내만.
            if (!code.matches(Regex("\\d{6}"))) {
                binding.status.text = "6자리 코드를 입력하세요"
                return@setOnClickListener
            }
            Prefs.setBaseUrl(this, binding.server.text.toString())
            binding.btnPair.isEnabled = false
            binding.status.text = "페어링 중…"
            lifecycleScope.launch { pair(code) }
        }
    }

    private suspend fun pair(code: String) {
        try {
            val r = Api(this).pair(code, Build.MODEL)
            Prefs.setPairing(this, r.getString("token"), r.optString("host"))
            SnapshotWorker.ensure(this)
            LiveClient.restart()
            PushService.registerCurrent(this)
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        } catch (e: Throwable) {
            // Api의 "HTTP <code> · …" 또는 네트워크 오류
            binding.status.text = e.message ?: e.javaClass.simpleName
        } finally {
            binding.btnPair.isEnabled = true
        }
    }
}
