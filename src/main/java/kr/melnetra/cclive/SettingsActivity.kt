/*
 * Settings screen that edits stored preferences and then restarts the live connection, the service
 * or the pairing state to match. Each control loads its current value from Prefs in onCreate. Its
 * listener writes the new value back to Prefs before acting on LiveClient, LiveService or
 * SnapshotWorker. Turning on always-live also offers a battery-optimization exemption, and
 * unpairing stops everything before handing over to PairActivity.
 */
package kr.melnetra.cclive

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import kr.melnetra.cclive.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Insets.edgeToEdge(this)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        Insets.applyToRoot(binding.root)
        setSupportActionBar(binding.toolbar)
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 서버 주소
        binding.server.setText(Prefs.baseUrl(this))
        binding.saveServer.setOnClickListener {
            Prefs.setBaseUrl(this, binding.server.text.toString())
            // Reloads the field from Prefs so it shows the value as stored rather than as typed,
            // and LiveClient then restarts against that stored address.
            binding.server.setText(Prefs.baseUrl(this))
            LiveClient.restart()
            Snackbar.make(binding.root, "서버 주소를 저장하고 다시 연결합니다", Snackbar.LENGTH_SHORT).show()
        }

        // 상시 연결
        binding.alwaysLive.isChecked = Prefs.alwaysLive(this)
        // The listener is attached only after isChecked is restored above, so loading the saved
        // value does not start or stop the service.
        binding.alwaysLive.setOnCheckedChangeListener { _, on ->
            Prefs.setAlwaysLive(this, on)
            if (on) { LiveService.start(this); askBattery() } else LiveService.stop(this)
        }
        binding.battery.setOnClickListener { openBatterySetting() }

        // 페어링 해제
        binding.unpair.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("페어링 해제")
                .setMessage("이 기기의 토큰을 지웁니다. 다시 쓰려면 새 6자리 코드가 필요합니다.")
                .setPositiveButton("해제") { _, _ ->
                    Prefs.setAlwaysLive(this, false)
                    // Order matters here: always-live is switched off and the service and the
                    // periodic snapshot are stopped before the token is cleared, and LiveClient
                    // restarts only once pairing is gone.
                    LiveService.stop(this)
                    SnapshotWorker.cancel(this)
                    Prefs.clearPairing(this)
                    LiveClient.restart()
                    // NEW_TASK with CLEAR_TASK drops this screen and the rest of the back stack,
                    // leaving PairActivity as the only screen.
                    startActivity(Intent(this, PairActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
                .setNegativeButton("취소", null).show()
        }

        // 정보
        binding.info.text = "버전 1.0.7 (8)" +
            "\nPC: " + (Prefs.host(this).ifBlank { "—" }) +
            "\n토큰 보관: " + if (Prefs.secureOk) "암호화 저장소" else "일반 저장소(폴백)"
    }

    private fun askBattery() {
        // With no PowerManager there is no prompt, and if the app is already exempt the dialog is
        // skipped as well.
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        AlertDialog.Builder(this)
            .setTitle(R.string.battery)
            .setMessage(R.string.battery_desc)
            .setPositiveButton("제외하기") { _, _ -> openBatterySetting() }
            .setNegativeButton("나중에", null).show()
    }

    private fun openBatterySetting() {
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:$packageName")))
        } catch (_: Throwable) {
            // If the per-app request intent cannot be started, this falls back to the general
            // optimization list, and if that also throws, nothing happens.
            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (_: Throwable) {}
        }
    }
}
