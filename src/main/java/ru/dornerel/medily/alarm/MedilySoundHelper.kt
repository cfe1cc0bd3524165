/*
 * Builds Android notification channels for intake reminders and push messages, and plays short
 * alarm and preview sounds. The system fixes a channel's sound, vibration and importance once it
 * is created, so each sound and vibration combination gets its own channel ID from channelIdFor or
 * pushChannelIdFor. The ensure* methods create that channel on demand, delete stale sibling
 * channels, and afterwards only refresh its localized name, description and group. resolveSoundUri
 * and rawResForKey turn a sound key into a bundled raw resource, a system URI or no sound, and
 * both channel setup and playback go through them. Playback keeps one alarm and one preview player
 * or ringtone in object fields guarded by playbackLock, and each play call first stops the
 * previous one of its kind.
 */
package ru.dornerel.medily.alarm

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import ru.dornerel.medily.R

/**
 * Управляет каналами уведомлений и воспроизведением звуков Medily.
 *
 * Стратегия:
 *  - Каждый встроенный звук из [SUPPORTED_BUILT_IN_SOUNDS] имеет отдельный канал с суффиксом "_v4";
 *    устаревшие каналы "_v3" удаляются в [ensureChannel].
 *  - SYSTEM использует выбранный системный звук (или звук уведомлений по умолчанию),
 *    SILENT — канал без звука.
 *  - [playAlarmTone] и [playPreview] проигрывают встроенные звуки через [MediaPlayer],
 *    остальные — через [Ringtone].
 */
object MedilySoundHelper {

    /**
     * Fixed IDs of the base push channels. ensurePushChannel skips them when pruning, and
     * getDisabledCriticalChannels always counts them as critical.
     */
    const val CHANNEL_APP_UPDATES = "medily_app_updates"
    const val CHANNEL_FAMILY_REMINDERS = "medily_family_reminders"

    // Суффикс версии каналов push-уведомлений.
    private const val CHANNEL_PUSH_VERSION = "_v1"

    /**
     * Суффикс версии каналов приёма лекарств.
     */
    private const val CHANNEL_VERSION = "_v4"

    /**
     * Prefix of intake channel IDs. channelIdFor appends the sound, the vibration suffix and
     * CHANNEL_VERSION, and soundKeyFromIntakeChannelId strips the prefix to recover the sound key.
     */
    private const val CHANNEL_PREFIX = "medily_intake_"

    // Группы уведомлений для визуального разделения в настройках Android 8.0+
    private const val GROUP_INTAKES = "medily_group_intakes"
    private const val GROUP_PUSH = "medily_group_push"
    /**
     * Prefixes of the per-sound push channels, for example medily_updates_bell_vib_v1. Pruning and
     * the critical check match on this prefix together with CHANNEL_PUSH_VERSION.
     */
    const val CHANNEL_UPDATES_PREFIX = "medily_updates_"
    const val CHANNEL_FAMILY_PREFIX = "medily_family_"

    /**
     * Встроенные звуки; для каждого создаётся отдельный канал.
     */
    val SUPPORTED_BUILT_IN_SOUNDS: List<String> = listOf(
        "SOFT_CHIME",
        "GENTLE_TONE",
        "KALIMBA",
        "WARM_RHODES",
        "BIRDS",
        "ZEN_BOWL",
        "WATER_DROP",
        "AURORA",
        "BELL",
        "MUSIC_BOX",
    )

    /**
     * Создаёт или обновляет базовые push-каналы (семейные напоминания и обновления),
     * а также push-каналы под сохранённые настройки звука.
     */
    fun ensureSystemPushChannels(context: Context) {
        // Channels exist only from API level O, so older devices return here with nothing created.
        // Every exception in the block below is caught by runCatching and dropped.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val locCtx = MedilyLocaleHelper.localizedContext(context)
            ensureChannelGroups(nm, locCtx)
            val prefs = MedilyAlarmStore.loadPushSoundPrefs(context)
            // The stored preference sets the sound of the base channels only when they are first
            // created; an existing channel goes to the else branch, which changes labels only.
            val soundUri = resolveSoundUri(context, prefs.soundKey, prefs.systemSoundUri)
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            // Family Reminders (IMPORTANCE_HIGH)
            val familyTitle = locCtx.getString(R.string.notification_channel_family_title)
            val familyDesc = locCtx.getString(R.string.notification_channel_family_desc)
            val existingFamily = nm.getNotificationChannel(CHANNEL_FAMILY_REMINDERS)
            // The system fixes sound, vibration and importance at creation. These settings
            // therefore reach only a newly created channel, and an existing one keeps what it has.
            if (existingFamily == null) {
                val ch = NotificationChannel(
                    CHANNEL_FAMILY_REMINDERS,
                    familyTitle,
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = familyDesc
                    group = GROUP_PUSH
                    setBypassDnd(true)
                    setShowBadge(true)
                    enableLights(true)
                    enableVibration(prefs.vibrationEnabled)
                    if (prefs.vibrationEnabled) {
                        // Android waveform in milliseconds, starting with a delay: 0 ms wait, 250
                        // ms on, 150 ms off, 250 ms on.
                        vibrationPattern = longArrayOf(0, 250, 150, 250)
                    }
                    if (soundUri != null) {
                        setSound(soundUri, audioAttributes)
                    } else {
                        // A null sound makes the channel silent. This happens when prefs.soundKey
                        // is SILENT, for which resolveSoundUri returns null.
                        setSound(null, null)
                    }
                }
                nm.createNotificationChannel(ch)
            } else if (existingFamily.name?.toString() != familyTitle || existingFamily.description != familyDesc) {
                // Resubmitting an existing channel lets the system update its name and
                // description, for example after a language change, while sound and vibration stay
                // as they are. The call is skipped when both labels already match.
                existingFamily.name = familyTitle
                existingFamily.description = familyDesc
                nm.createNotificationChannel(existingFamily)
            }

            // App Updates (IMPORTANCE_DEFAULT)
            val updateTitle = locCtx.getString(R.string.notification_channel_updates_title)
            val updateDesc = locCtx.getString(R.string.notification_channel_updates_desc)
            val existingUpdates = nm.getNotificationChannel(CHANNEL_APP_UPDATES)
            if (existingUpdates == null) {
                val ch = NotificationChannel(
                    CHANNEL_APP_UPDATES,
                    updateTitle,
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = updateDesc
                    group = GROUP_PUSH
                    setShowBadge(true)
                    enableLights(true)
                    enableVibration(prefs.vibrationEnabled)
                    if (prefs.vibrationEnabled) {
                        // Single short pulse for updates: no delay, then 180 ms of vibration.
                        vibrationPattern = longArrayOf(0, 180)
                    }
                    if (soundUri != null) {
                        setSound(soundUri, audioAttributes)
                    } else {
                        setSound(null, null)
                    }
                }
                nm.createNotificationChannel(ch)
            } else if (existingUpdates.name?.toString() != updateTitle || existingUpdates.description != updateDesc) {
                existingUpdates.name = updateTitle
                existingUpdates.description = updateDesc
                nm.createNotificationChannel(existingUpdates)
            }
            // Каналы под выбранный звук
            ensurePushChannel(context, false, prefs.soundKey, prefs.systemSoundUri, prefs.vibrationEnabled)
            // Same call for the app-updates family; the call above covers family reminders. Each
            // call also deletes sibling channels left over from an earlier sound or vibration
            // choice.
            ensurePushChannel(context, true, prefs.soundKey, prefs.systemSoundUri, prefs.vibrationEnabled)
        }
    }

    /**
     * Возвращает ID канала push-уведомлений с учётом звука пресета.
     */
    fun pushChannelIdFor(isAppUpdate: Boolean, soundKey: String?, systemUri: String?, vibrationEnabled: Boolean): String {
        // The ID encodes family, sound and vibration so each combination gets its own channel.
        // Example: isAppUpdate=false, soundKey " bell " and vibration on give key BELL and then
        // medily_family_bell_vib_v1.
        val base = if (isAppUpdate) CHANNEL_UPDATES_PREFIX else CHANNEL_FAMILY_PREFIX
        val vibSuffix = if (vibrationEnabled) "vib" else "novib"
        // A null key counts as SOFT_CHIME. Unknown keys also fall back to soft_chime in the else
        // branch.
        val key = soundKey?.trim()?.uppercase() ?: "SOFT_CHIME"
        return when {
            key == "SILENT" -> "${base}silent_${vibSuffix}${CHANNEL_PUSH_VERSION}"
            key == "SYSTEM" -> {
                // For SYSTEM, the trimmed URI is folded into a non-negative hash (the mask clears
                // the sign bit) and written in hex, so each chosen system sound gets its own
                // channel. A null URI hashes as 0, giving for example
                // medily_updates_system_0_novib_v1.
                val hash = (systemUri?.trim()?.hashCode() ?: 0) and 0x7FFFFFFF
                val hashHex = hash.toString(16)
                "${base}system_${hashHex}_${vibSuffix}${CHANNEL_PUSH_VERSION}"
            }
            key in SUPPORTED_BUILT_IN_SOUNDS -> "${base}${key.lowercase()}_${vibSuffix}${CHANNEL_PUSH_VERSION}"
            else -> "${base}soft_chime_${vibSuffix}${CHANNEL_PUSH_VERSION}"
        }
    }

    /**
     * Сохраняет настройки звука push-уведомлений и возвращает ID каналов
     * семейных напоминаний и обновлений.
     */
    fun configurePushSoundChannels(context: Context, soundKey: String?, systemUri: String?, vibrationEnabled: Boolean): Pair<String, String> {
        // Prefs are saved first. ensureSystemPushChannels builds its channels from
        // loadPushSoundPrefs, and ensurePushChannel deletes every other channel of the family, so
        // the two must agree.
        MedilyAlarmStore.savePushSoundPrefs(context, soundKey, systemUri, vibrationEnabled)
        val familyId = ensurePushChannel(context, false, soundKey, systemUri, vibrationEnabled)
        val updateId = ensurePushChannel(context, true, soundKey, systemUri, vibrationEnabled)
        // The first value is the family-reminder channel ID and the second is the app-update
        // channel ID.
        return familyId to updateId
    }

    /**
     * Создаёт канал для звука пресета и возвращает его ID.
     */
    fun ensurePushChannel(context: Context, isAppUpdate: Boolean, soundKey: String?, systemUri: String?, vibrationEnabled: Boolean): String {
        // The ID is computed before the API check, so callers get a usable ID on every API level.
        val channelId = pushChannelIdFor(isAppUpdate, soundKey, systemUri, vibrationEnabled)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return channelId
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val localizedCtx = MedilyLocaleHelper.localizedContext(context)
        ensureChannelGroups(nm, localizedCtx)

        // Удаляем прочие каналы этого семейства (другой звук/вибрация), кроме базового канала
        val basePrefix = if (isAppUpdate) CHANNEL_UPDATES_PREFIX else CHANNEL_FAMILY_PREFIX
        val baseMainId = if (isAppUpdate) CHANNEL_APP_UPDATES else CHANNEL_FAMILY_REMINDERS
        runCatching {
            // Keeps at most one per-sound channel per family by deleting every other ID with this
            // family prefix and the _v1 suffix. Example: when the target becomes
            // medily_family_kalimba_vib_v1, medily_family_bell_vib_v1 is deleted, and the base
            // channel never is. An exception ends the loop early and is dropped, but creation
            // below still runs.
            nm.notificationChannels.forEach { ch ->
                val id = ch.id ?: return@forEach
                if (id != channelId && id != baseMainId &&
                    id.startsWith(basePrefix) && id.endsWith(CHANNEL_PUSH_VERSION)
                ) {
                    nm.deleteNotificationChannel(id)
                }
            }
        }

        val channelTitle = if (isAppUpdate) {
            localizedCtx.getString(R.string.notification_channel_updates_title)
        } else {
            localizedCtx.getString(R.string.notification_channel_family_title)
        }
        val channelDesc = if (isAppUpdate) {
            localizedCtx.getString(R.string.notification_channel_updates_desc)
        } else {
            localizedCtx.getString(R.string.notification_channel_family_desc)
        }

        val existing = nm.getNotificationChannel(channelId)
        if (existing == null) {
            // Family reminders get high importance and bypass Do Not Disturb. Updates get default
            // importance and keep DND.
            val importance = if (isAppUpdate) NotificationManager.IMPORTANCE_DEFAULT else NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(
                channelId,
                channelTitle,
                importance,
            ).apply {
                description = channelDesc
                group = GROUP_PUSH
                if (!isAppUpdate) {
                    setBypassDnd(true)
                }
                setShowBadge(true)
                enableLights(true)
                enableVibration(vibrationEnabled)
                if (vibrationEnabled) {
                    vibrationPattern = if (isAppUpdate) longArrayOf(0, 180) else longArrayOf(0, 250, 150, 250)
                }
            }

            // The sound is attached only on creation. For an existing channel the else branch
            // below touches nothing but the labels.
            val soundUri = resolveSoundUri(context, soundKey, systemUri)
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            if (soundUri != null) {
                channel.setSound(soundUri, audioAttributes)
            } else {
                channel.setSound(null, null)
            }
            nm.createNotificationChannel(channel)
        } else {
            // Обновляем название/описание, если они изменились
            if (existing.name?.toString() != channelTitle || existing.description != channelDesc) {
                existing.name = channelTitle
                existing.description = channelDesc
                nm.createNotificationChannel(existing)
            }
        }
        return channelId
    }

    /**
     * Возвращает ID отключённых критических каналов (семейные напоминания, обновления, приёмы).
     */
    fun getDisabledCriticalChannels(context: Context): List<String> {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return emptyList()
        // Any failure while listing channels yields an empty list, which is the same result as no
        // disabled channels.
        return runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val disabled = mutableListOf<String>()
            nm.notificationChannels.forEach { ch ->
                val id = ch.id ?: return@forEach
                // A channel counts as critical if it is a base push channel or a versioned
                // per-sound family, update or intake channel that is not silent. Example:
                // medily_intake_silent_vib_v4 is ignored and medily_intake_bell_vib_v4 is checked.
                // Intake IDs must end with _v4, so _v3 ones are not counted.
                val isCritical = id == CHANNEL_FAMILY_REMINDERS || id == CHANNEL_APP_UPDATES ||
                    (id.startsWith(CHANNEL_FAMILY_PREFIX) && id.endsWith(CHANNEL_PUSH_VERSION) && !id.contains("_silent_")) ||
                    (id.startsWith(CHANNEL_UPDATES_PREFIX) && id.endsWith(CHANNEL_PUSH_VERSION) && !id.contains("_silent_")) ||
                    (id.startsWith(CHANNEL_PREFIX) && id.endsWith(CHANNEL_VERSION) && !id.contains("_silent_"))

                // IMPORTANCE_NONE is what a channel reports when the user has turned it off in
                // system settings.
                if (isCritical && ch.importance == NotificationManager.IMPORTANCE_NONE) {
                    disabled.add(id)
                }
            }
            disabled
        }.getOrDefault(emptyList())
    }

    /** Создаёт или обновляет группы уведомлений. */
    private fun ensureChannelGroups(nm: NotificationManager, locCtx: Context) {
        // Creating a group with an existing ID updates its name, so this also relabels the groups
        // in the current language. The callers run it before creating channels that refer to
        // GROUP_INTAKES or GROUP_PUSH.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            runCatching {
                nm.createNotificationChannelGroup(
                    NotificationChannelGroup(GROUP_INTAKES, locCtx.getString(R.string.notification_channel_group_intakes))
                )
                nm.createNotificationChannelGroup(
                    NotificationChannelGroup(GROUP_PUSH, locCtx.getString(R.string.notification_channel_group_push))
                )
            }
        }
    }

    /**
     * Ensures the intake channel for the given sound and vibration and returns its ID, which is
     * computed even below API O. On first use it creates the channel with high importance, DND
     * bypass and the resolved sound; later calls only refresh its labels.
     */
    fun ensureChannel(context: Context, soundKey: String?, systemUri: String?, vibrationEnabled: Boolean): String {
        val channelId = channelIdFor(soundKey, systemUri, vibrationEnabled)
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return channelId

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val locCtx = MedilyLocaleHelper.localizedContext(context)
        ensureChannelGroups(nm, locCtx)
        // Uppercased here only for the SYSTEM test in the cleanup loop; channelIdFor does its own
        // normalization.
        val normalizedSoundKey = soundKey?.uppercase()

        // Удаляем устаревшие каналы медикаментов (_v3), чтобы система пересоздала их с новыми параметрами.
        runCatching {
            nm.notificationChannels.forEach { ch ->
                val id = ch.id
                // Only intake channels with the old _v3 suffix match this test. Current _v4 intake
                // channels and all other families are left alone.
                if (id.startsWith(CHANNEL_PREFIX) && id.endsWith("_v3")) {
                    // Каналы семейных напоминаний (FAMILY_PREFIX) сюда не попадают.
                    nm.deleteNotificationChannel(ch.id)
                } else if (normalizedSoundKey == "SYSTEM" && id.startsWith("medily_intake_system_")) {
                    // Any system intake channel other than the target is deleted, including the
                    // other vibration variant of the same URI. Example: target
                    // medily_intake_system_1a2b_vib_v4 removes medily_intake_system_1a2b_novib_v4.
                    // Channels of built-in sounds are kept.
                    if (id != channelId) {
                        // Удаляем системные каналы с другим хешем звука.
                        nm.deleteNotificationChannel(ch.id)
                    }
                }
            }
        }

        val channelTitle = channelTitleFor(locCtx, soundKey)
        val channelDesc = locCtx.getString(R.string.notification_channel_intakes_desc)

        val existing = nm.getNotificationChannel(channelId)
        if (existing == null) {
            val channel = NotificationChannel(
                channelId,
                channelTitle,
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = channelDesc
                group = GROUP_INTAKES
                setBypassDnd(true)
                setShowBadge(true)
                enableLights(true)
                enableVibration(vibrationEnabled)
                // No delay, 260 ms on, 140 ms off, 260 ms on. The pattern is stored only when
                // vibration is enabled.
                if (vibrationEnabled) vibrationPattern = longArrayOf(0, 260, 140, 260)
            }

            val soundUri = resolveSoundUri(context, soundKey, systemUri)
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            if (soundUri != null) {
                channel.setSound(soundUri, audioAttributes)
            } else {
                channel.setSound(null, null)
            }
            nm.createNotificationChannel(channel)
        } else {
            // Обновляем локализованное название / описание канала если оно изменилось.
            if (existing.name?.toString() != channelTitle || existing.description != channelDesc) {
                // Only the labels are refreshed; sound, vibration and importance stay as the
                // system holds them.
                existing.name = channelTitle
                existing.description = channelDesc
                nm.createNotificationChannel(existing)
            }
        }
        return channelId
    }

    /** Возвращает локализованное имя канала для указанного пресета звука. */
    private fun channelTitleFor(locCtx: Context, soundKey: String?): String = when (soundKey?.uppercase()) {
        "AURORA" -> locCtx.getString(R.string.notification_channel_intakes_aurora)
        "BELL" -> locCtx.getString(R.string.notification_channel_intakes_bell)
        "BIRDS" -> locCtx.getString(
            R.string.notification_channel_intakes_birds,
        )
        "ZEN_BOWL" -> locCtx.getString(
            R.string.notification_channel_intakes_zen_bowl,
        )
        "KALIMBA" -> locCtx.getString(
            R.string.notification_channel_intakes_kalimba,
        )
        "SILENT" -> locCtx.getString(R.string.notification_channel_intakes_silent)
        "SYSTEM" -> locCtx.getString(R.string.notification_channel_intakes_system)
        "MUSIC_BOX" -> locCtx.getString(
            R.string.notification_channel_intakes_music_box,
        )
        "GENTLE_TONE" -> locCtx.getString(
            R.string.notification_channel_intakes_gentle_tone,
        )
        "WARM_RHODES" -> locCtx.getString(
            R.string.notification_channel_intakes_warm_rhodes,
        )
        "WATER_DROP" -> locCtx.getString(
            R.string.notification_channel_intakes_water_drop,
        )
        else -> locCtx.getString(R.string.notification_channel_intakes_soft_chime)
    }

    /**
     * Воспроизводит звуковой сигнал напоминания: встроенный звук через [MediaPlayer],
     * остальные через [Ringtone]. Ресурсы освобождаются после воспроизведения.
     */
    fun playAlarmTone(context: Context, soundKey: String?, systemUri: String?, vibrationEnabled: Boolean) {
        // Every player, ringtone and runnable field is read and written under playbackLock, and so
        // are the completion and error listeners. This means a new alarm cannot interleave with
        // the release of the old one.
        synchronized(playbackLock) {
            // The previous alarm is stopped first, which also cancels vibration. Vibration is
            // started only after this step; otherwise the cancel would cut the new pattern.
            stopAlarmToneLocked(context)
            if (vibrationEnabled) {
                triggerVibration(context)
            }

            var player: MediaPlayer? = null
            val normalized = soundKey?.uppercase()
            // This check comes after vibration, so a SILENT alarm still vibrates when
            // vibrationEnabled is true.
            if (normalized == "SILENT") return

            try {
                val rawResId = rawResForKey(soundKey)
                // No bundled resource means SYSTEM, null or an unknown key. For null or an unknown
                // key such as FOO, resolveSoundUri returns the soft chime resource URI, which then
                // plays through Ringtone.
                if (rawResId == null) {
                    // SYSTEM fallback: воспроизводим через RingtoneManager
                    val uri = resolveSoundUri(context, soundKey, systemUri) ?: return
                    val ringtone = RingtoneManager.getRingtone(context, uri) ?: return
                    // Ringtone looping can be set only from API level P.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        ringtone.isLooping = false
                    }
                    ringtone.audioAttributes = android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    ringtone.play()
                    alarmRingtone = ringtone
                    // Принудительно останавливаем рингтон через 4,5 секунды
                    val applicationContext = context.applicationContext
                    // The application context is captured so the runnable does not keep the
                    // caller's context while it waits 4500 ms.
                    val runnable = Runnable { stopAlarmTone(applicationContext) }
                    stopAlarmRunnable = runnable
                    // stopAlarmToneLocked removes this runnable, so the timeout of an older alarm
                    // cannot stop a newer one.
                    mainHandler.postDelayed(runnable, 4500L)
                } else {
                    // Встроенный ресурс из res/raw
                    player = MediaPlayer()
                    player.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        // use closes the descriptor once setDataSource has returned; MediaPlayer
                        // does not need it after that call.
                        context.resources.openRawResourceFd(rawResId).use { afd ->
                            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        }
                        isLooping = false
                        // The completion and error listeners release the player and clear
                        // alarmPlayer only when it still holds this instance, so a player started
                        // later is not dropped.
                        setOnCompletionListener { mp ->
                            synchronized(playbackLock) {
                                try { mp.release() } catch (_: Throwable) {}
                                if (alarmPlayer === mp) alarmPlayer = null
                            }
                        }
                        setOnErrorListener { mp, _, _ ->
                            synchronized(playbackLock) {
                                try { mp.release() } catch (_: Throwable) {}
                                if (alarmPlayer === mp) alarmPlayer = null
                            }
                            // Returning true marks the error as handled, so the completion
                            // listener is not also called.
                            true
                        }
                        // prepare() runs synchronously and can throw, and the catch below then
                        // releases the half-built player. alarmPlayer is assigned only after
                        // start() succeeds.
                        prepare()
                        start()
                    }
                    alarmPlayer = player
                }
            } catch (_: Throwable) {
                // Errors are dropped here, and any vibration already started keeps running.
                try { player?.release() } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Воспроизводит короткое превью звука.
     */
    fun playPreview(context: Context, soundKey: String?, systemUri: String?) {
        synchronized(playbackLock) {
            // Only the previous preview is stopped; an alarm that is playing is left alone.
            stopPreviewLocked()

            var player: MediaPlayer? = null
            val normalized = soundKey?.uppercase()
            if (normalized == "SILENT") return

            try {
                val rawResId = rawResForKey(soundKey)
                // Same fallback as playAlarmTone: keys without a bundled resource play through
                // Ringtone, which a posted runnable stops after 3500 ms.
                if (rawResId == null) {
                    val uri = resolveSoundUri(context, soundKey, systemUri) ?: return
                    val ringtone = RingtoneManager.getRingtone(context, uri) ?: return
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                        ringtone.isLooping = false
                    }
                    ringtone.audioAttributes = android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                    ringtone.play()
                    previewRingtone = ringtone
                    // stopPreview takes no context, so this runnable captures nothing from the
                    // caller.
                    val runnable = Runnable { stopPreview() }
                    stopPreviewRunnable = runnable
                    mainHandler.postDelayed(runnable, 3500L)
                } else {
                    player = MediaPlayer()
                    // No vibration is started for previews.
                    player.apply {
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        )
                        context.resources.openRawResourceFd(rawResId).use { afd ->
                            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                        }
                        setOnCompletionListener { mp ->
                            synchronized(playbackLock) {
                                try { mp.release() } catch (_: Throwable) {}
                                if (previewPlayer === mp) previewPlayer = null
                            }
                        }
                        setOnErrorListener { mp, _, _ ->
                            synchronized(playbackLock) {
                                try { mp.release() } catch (_: Throwable) {}
                                if (previewPlayer === mp) previewPlayer = null
                            }
                            true
                        }
                        prepare()
                        start()
                    }
                    // previewPlayer is assigned only after start() succeeds; on failure the catch
                    // releases the local player.
                    previewPlayer = player
                }
            } catch (_: Throwable) {
                try { player?.release() } catch (_: Throwable) {}
            }
        }
    }

    /** Останавливает текущее воспроизведение сигнала напоминания. */
    fun stopAlarmTone(context: Context) {
        // Public entry that takes the lock. The timeout runnable posted in playAlarmTone also
        // calls it.
        synchronized(playbackLock) {
            stopAlarmToneLocked(context)
        }
    }

    /** Останавливает текущее превью. */
    fun stopPreview() {
        synchronized(playbackLock) {
            stopPreviewLocked()
        }
    }

    /**
     * The caller must hold playbackLock. This removes the pending timeout, stops and releases the
     * MediaPlayer, stops the Ringtone and cancels vibration. Each step has its own try, so one
     * failure does not skip the rest, and the fields are cleared in every case.
     */
    private fun stopAlarmToneLocked(context: Context) {
        stopAlarmRunnable?.let { mainHandler.removeCallbacks(it) }
        stopAlarmRunnable = null

        try {
            alarmPlayer?.let { p ->
                try { if (p.isPlaying) p.stop() } catch (_: Throwable) {}
                // release runs even if stop threw. A player its completion listener already
                // released has also been cleared from alarmPlayer, so it is not released a second
                // time here.
                p.release()
            }
        } catch (_: Throwable) {}
        alarmPlayer = null

        try {
            alarmRingtone?.let { r ->
                if (r.isPlaying) r.stop()
            }
        } catch (_: Throwable) {}
        alarmRingtone = null

        // This cancels the default vibrator even when the stopped alarm did not vibrate.
        cancelVibration(context)
    }

    /**
     * Preview counterpart of stopAlarmToneLocked; the caller must hold playbackLock. It does not
     * touch vibration.
     */
    private fun stopPreviewLocked() {
        stopPreviewRunnable?.let { mainHandler.removeCallbacks(it) }
        stopPreviewRunnable = null

        try {
            previewPlayer?.let { p ->
                try { if (p.isPlaying) p.stop() } catch (_: Throwable) {}
                p.release()
            }
        } catch (_: Throwable) {}
        previewPlayer = null

        try {
            previewRingtone?.let { r ->
                if (r.isPlaying) r.stop()
            }
        } catch (_: Throwable) {}
        previewRingtone = null
    }

    /**
     * VibratorManager exists from API level S; earlier levels use the single Vibrator service.
     * Errors are dropped.
     */
    private fun cancelVibration(context: Context) {
        runCatching {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.cancel()
            } else {
                @Suppress("DEPRECATION")
                (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).cancel()
            }
        }
    }

    private fun triggerVibration(context: Context) {
        runCatching {
            // Waveform with no delay, 300 ms on, 180 ms off, 300 ms on. A repeat index of -1 plays
            // it once.
            val pattern = longArrayOf(0, 300, 180, 300)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // VibrationEffect exists from API level O. Older devices get the raw pattern call
                // with the same timing.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(pattern, -1)
                }
            }
        }
    }

    /**
     * Reverses channelIdFor by prefix matching on the part after CHANNEL_PREFIX. Example:
     * medily_intake_zen_bowl_vib_v4 leaves zen_bowl_vib_v4, which matches zen_bowl_ and gives
     * ZEN_BOWL. An ID matching no key gives SOFT_CHIME, and the version suffix is not checked, so
     * _v3 IDs resolve too.
     */
    private fun soundKeyFromIntakeChannelId(channelId: String): String {
        val rest = channelId.removePrefix(CHANNEL_PREFIX)
        return when {
            rest.startsWith("silent_") -> "SILENT"
            rest.startsWith("system_") -> "SYSTEM"
            else -> SUPPORTED_BUILT_IN_SOUNDS.firstOrNull { key ->
                rest.startsWith("${key.lowercase()}_")
            } ?: "SOFT_CHIME"
        }
    }

    /** Возвращает ресурс для указанного пресета звука, либо null, если встроенного звука нет. */
    fun rawResForKey(soundKey: String?): Int? = when (soundKey?.uppercase()) {
        "AURORA" -> R.raw.medily_aurora
        "BELL" -> R.raw.medily_bell
        "BIRDS" -> R.raw.medily_birds
        "ZEN_BOWL" -> R.raw.medily_zen_bowl
        "KALIMBA" -> R.raw.medily_kalimba
        "MUSIC_BOX" -> R.raw.medily_music_box
        "GENTLE_TONE" -> R.raw.medily_gentle_tone
        "WARM_RHODES" -> R.raw.medily_warm_rhodes
        "WATER_DROP" -> R.raw.medily_water_drop
        "SOFT_CHIME" -> R.raw.medily_soft_chime
        else -> null
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Возвращает ID канала уведомлений, соответствующий указанному пресету.
     */
    fun channelIdFor(soundKey: String?, systemUri: String?, vibrationEnabled: Boolean): String {
        // Example: soundKey "kalimba" with vibration off gives medily_intake_kalimba_novib_v4. The
        // key is uppercased but not trimmed, so it must match a list entry apart from case.
        // Anything else maps to the soft_chime channel, the same one a null key gets.
        val vibSuffix = if (vibrationEnabled) "vib" else "novib"
        val key = soundKey?.uppercase() ?: "SOFT_CHIME"
        return when {
            key == "SILENT" -> "${CHANNEL_PREFIX}silent_${vibSuffix}${CHANNEL_VERSION}"
            key == "SYSTEM" -> {
                // Same hash scheme as pushChannelIdFor, so one system URI always yields the same
                // hex part, and different URIs normally get separate channels.
                val hash = (systemUri?.trim()?.hashCode() ?: 0) and 0x7FFFFFFF
                val hashHex = hash.toString(16)
                "${CHANNEL_PREFIX}system_${hashHex}_${vibSuffix}${CHANNEL_VERSION}"
            }
            key in SUPPORTED_BUILT_IN_SOUNDS -> "${CHANNEL_PREFIX}${key.lowercase()}_${vibSuffix}${CHANNEL_VERSION}"
            else -> "${CHANNEL_PREFIX}soft_chime_${vibSuffix}${CHANNEL_VERSION}"
        }
    }

    /**
     * Возвращает URI звука для пресета: встроенный ресурс, системный звук или null для SILENT.
     */
    fun resolveSoundUri(context: Context, soundKey: String?, systemUri: String?): Uri? {
        val pkg = context.packageName
        val normalized = soundKey?.uppercase()
        return when {
            normalized == "SILENT" -> null
            // SYSTEM uses the trimmed stored URI when it is non-blank and parseable; otherwise it
            // uses the device's default notification sound.
            normalized == "SYSTEM" -> systemUri?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { Uri.parse(it) }.getOrNull() }
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            else -> {
                // Every other key, including null and unknown ones, resolves to a bundled
                // resource, with the soft chime as fallback. The URI is built from the numeric
                // resource ID under the app's package.
                val resId = rawResForKey(soundKey) ?: R.raw.medily_soft_chime
                Uri.parse("android.resource://$pkg/$resId")
            }
        }
    }

    /** Обновляет названия, описания и группы каналов на текущем языке приложения. */
    fun refreshChannelLabels(context: Context) {
        // Walks all of the app's channels and resubmits each recognized one with labels from the
        // localized context. Resubmitting changes only the name, the description and a group that
        // is not yet set.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val locCtx = MedilyLocaleHelper.localizedContext(context)
            ensureChannelGroups(nm, locCtx)

            val intakesDesc = locCtx.getString(R.string.notification_channel_intakes_desc)
            val fbTitle = locCtx.getString(R.string.notification_channel_family_boost)
            val familyTitle = locCtx.getString(R.string.notification_channel_family_title)
            val familyDesc = locCtx.getString(R.string.notification_channel_family_desc)
            val updateTitle = locCtx.getString(R.string.notification_channel_updates_title)
            val updateDesc = locCtx.getString(R.string.notification_channel_updates_desc)

            nm.notificationChannels.forEach { ch ->
                val id = ch.id ?: return@forEach
                // IDs are classified by prefix into family, update, intake and medily_fb_
                // channels; any other ID is skipped without being resubmitted. Intake titles come
                // from the sound encoded in the ID, so medily_intake_bell_novib_v4 gets the bell
                // title.
                val newTitle = when {
                    id == CHANNEL_FAMILY_REMINDERS || id.startsWith(CHANNEL_FAMILY_PREFIX) -> familyTitle
                    id == CHANNEL_APP_UPDATES || id.startsWith(CHANNEL_UPDATES_PREFIX) -> updateTitle
                    id.startsWith(CHANNEL_PREFIX) -> channelTitleFor(locCtx, soundKeyFromIntakeChannelId(id))
                    id.startsWith("medily_fb_") -> fbTitle
                    else -> return@forEach
                }
                val newDesc = when {
                    id == CHANNEL_FAMILY_REMINDERS || id.startsWith(CHANNEL_FAMILY_PREFIX) -> familyDesc
                    id == CHANNEL_APP_UPDATES || id.startsWith(CHANNEL_UPDATES_PREFIX) -> updateDesc
                    id.startsWith(CHANNEL_PREFIX) -> intakesDesc
                    // medily_fb_ channels share the intake description but have their own title.
                    id.startsWith("medily_fb_") -> intakesDesc
                    else -> null
                }

                ch.name = newTitle
                if (newDesc != null) ch.description = newDesc

                val newGroup = if (id.startsWith(CHANNEL_PREFIX) || id.startsWith("medily_fb_")) GROUP_INTAKES else GROUP_PUSH
                // The group is filled in only when the channel has none. A channel already in a
                // group keeps it, and a rejected assignment is ignored.
                if (ch.group.isNullOrEmpty()) {
                    runCatching { ch.group = newGroup }
                }
                nm.createNotificationChannel(ch)
            }
        }
    }

    /**
     * Current alarm playback. Because playAlarmTone stops both before assigning one, at most one
     * of these two fields is set at a time.
     */
    @Volatile private var alarmPlayer: MediaPlayer? = null
    @Volatile private var alarmRingtone: Ringtone? = null

    /**
     * Preview playback is held apart from the alarm, so a preview and an alarm can play together
     * and each stop call affects only its own kind.
     */
    @Volatile private var previewPlayer: MediaPlayer? = null
    @Volatile private var previewRingtone: Ringtone? = null

    /**
     * Pending ringtone timeouts. They are read and written only under playbackLock.
     */
    private var stopAlarmRunnable: Runnable? = null
    private var stopPreviewRunnable: Runnable? = null
    private val playbackLock = Any()
    /**
     * Bound to the main looper, so both ringtone timeouts run on the main thread whichever thread
     * started playback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
}
