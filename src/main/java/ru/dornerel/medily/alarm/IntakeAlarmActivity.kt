package ru.dornerel.medily.alarm

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import org.json.JSONObject
import ru.dornerel.medily.R

/**
 * The alarm screen opened by the intake notification: it shows the alarm's medication, time and
 * details over the lock screen (only the notification's masked title and text when the alarm is
 * privacyMasked), shows instead any later alarm delivered while it is open, plays the alarm's
 * tone when started with play_sound, and sends the chosen button's action to IntakeAlarmReceiver
 * before it closes.
 */
class IntakeAlarmActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
    }
    setContentView(R.layout.activity_intake_alarm)
    show(intent)
  }

  // singleTop: an alarm due while this screen is open arrives here and replaces the shown one.
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    show(intent)
  }

  private fun show(intent: Intent) {
    val alarmJson = intent.getStringExtra(MedilyAlarmScheduler.EXTRA_ALARM_JSON) ?: "{}"
    val alarm = try {
      JSONObject(alarmJson)
    } catch (_: Throwable) {
      JSONObject()
    }
    val notifId = intent.getIntExtra(MedilyAlarmScheduler.EXTRA_NOTIF_ID, MedilyAlarmScheduler.displayNotifIdFor(alarm))
    val localCtx = MedilyLocaleHelper.localizedContext(this)

    val scheduledTime = alarm.optString("scheduledTime", "")
    val isCare = alarm.optString("slotId", "").startsWith("care_")
    // With privacyMasked the screen shows the notification's masked title and text instead.
    if (alarm.optBoolean("privacyMasked", false)) {
      val (maskedTitle, maskedText) =
        MedilyAlarmScheduler.maskedTitleAndText(localCtx, isCare, alarm.optBoolean("isRepeat", false), scheduledTime)
      findViewById<TextView>(R.id.alarm_name).text = maskedTitle
      findViewById<TextView>(R.id.alarm_time).text = ""
      findViewById<TextView>(R.id.alarm_details).text = maskedText
    } else {
      findViewById<TextView>(R.id.alarm_name).text =
        alarm.optString("medicationName", "").trim().ifEmpty { localCtx.getString(R.string.notif_default_med) }
      findViewById<TextView>(R.id.alarm_time).text = scheduledTime
      findViewById<TextView>(R.id.alarm_details).text =
        listOf("doseLabel", "mealLabel", "memberName").map { alarm.optString(it, "") }.filter { it.isNotBlank() }
          .joinToString(" \u00b7 ")
    }

    if (intent.getBooleanExtra(MedilyAlarmScheduler.EXTRA_PLAY_SOUND, false)) {
      val sound = if (alarm.optBoolean("isSilent", false)) "SILENT" else alarm.optString("sound", "SOFT_CHIME")
      MedilySoundHelper.playAlarmTone(
        this,
        sound,
        alarm.optString("systemSoundUri", "").ifBlank { null },
        alarm.optBoolean("vibrationEnabled", true),
      )
    }

    bind(R.id.btn_taken, if (isCare) R.string.notif_action_care_done else R.string.notif_action_taken,
      MedilyAlarmScheduler.ACTION_MARK_TAKEN, alarmJson, notifId, localCtx)
    bind(R.id.btn_snooze_15, R.string.notif_action_snooze_15, MedilyAlarmScheduler.ACTION_SNOOZE_15, alarmJson, notifId, localCtx)
    bind(R.id.btn_snooze_30, R.string.notif_action_snooze_30, MedilyAlarmScheduler.ACTION_SNOOZE_30, alarmJson, notifId, localCtx)
    bind(R.id.btn_snooze_60, R.string.notif_action_snooze_60, MedilyAlarmScheduler.ACTION_SNOOZE_60, alarmJson, notifId, localCtx)
    bind(R.id.btn_dismiss, R.string.notif_action_dismiss, MedilyAlarmScheduler.ACTION_DISMISS, alarmJson, notifId, localCtx)
  }

  private fun bind(viewId: Int, labelId: Int, action: String, alarmJson: String, notifId: Int, localCtx: android.content.Context) {
    val button = findViewById<Button>(viewId)
    button.text = localCtx.getString(labelId)
    button.setOnClickListener {
      sendBroadcast(
        Intent(this, IntakeAlarmReceiver::class.java).apply {
          this.action = action
          putExtra(MedilyAlarmScheduler.EXTRA_ALARM_JSON, alarmJson)
          putExtra(MedilyAlarmScheduler.EXTRA_NOTIF_ID, notifId)
        },
      )
      finish()
    }
  }
}
