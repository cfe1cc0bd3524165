package ru.rustore.sdk.pushclient

import ru.rustore.sdk.pushclient.a.f
import ru.rustore.sdk.pushclient.a.g
import ru.rustore.sdk.pushclient.a.j
import ru.rustore.sdk.pushclient.a.k
import ru.rustore.sdk.pushclient.a.l
import ru.rustore.sdk.pushclient.a.n
import ru.rustore.sdk.pushclient.a.o
import ru.rustore.sdk.pushclient.a.r
import ru.rustore.sdk.pushclient.b.a
import unnamed.CoroutineDispatchers
import unnamed.CoroutineLauncher
import unnamed.MapConversions

/**
 * Контекст аналитики VK CM. Позволяет отправлять события или задавать кастомные поля для аналитики.
 */
object VkcmAnalyticsContext {

    /**
     * Сбрасываем кастомные поля аналитики, заданные методом [setExp].
     */
    @JvmStatic
    public fun clearExp() {
        CoroutineLauncher.launch(j.y, CoroutineDispatchers.background, null, r(f(null), null), 2)
    }

    /**
     * Сбрасываем пользовательский идентификатор аналитики, заданный методом [setExternalId].
     * */
    @JvmStatic
    public fun clearExternalId() {
        CoroutineLauncher.launch(j.y, CoroutineDispatchers.background, null, r(g(null), null), 2)
    }

    /**
     * Событие: нажатие на пуш-уведомление
     */
    @JvmStatic
    @JvmOverloads
    public fun sendPushClicked(
        messageId: String?,
        action: String = "",
    ) {
        // With JvmOverloads, Java callers also get a one-argument overload that passes action as
        // "".
        CoroutineLauncher.launch(j.y, CoroutineDispatchers.background, null, k(messageId, action, null), 2)
    }

    /**
     * Событие: показ пуш-уведомления пользователю
     */
    @JvmStatic
    public fun sendPushShown(messageId: String?) {
        CoroutineLauncher.launch(j.y, CoroutineDispatchers.background, null, l(messageId, null), 2)
    }

    /**
     * Задание кастомных полей для аналитики VK CM.
     *
     * @param exp Объект кастомных полей (ключ-значение) VK CM.
     *
     * Возвращает false, если кастомные поля не валидны.
     */
    @JvmStatic
    public fun setExp(exp: Map<String, String>): Boolean =
        runCatching {
            val map = MapConversions.toMap(exp)
            // This check runs before the launch. If it throws, runCatching returns false and no
            // work is launched.
            a.a(map)
            CoroutineLauncher.launch(j.y, CoroutineDispatchers.background, null, r(n(map, null), null), 2)
        }.isSuccess

    /**
     * Задание пользовательского идентификатора для аналитики VK CM.
     *
     * @param externalId Пользовательский идентификатор, который необходимо привязать ко всем последующим событиям.
     *
     * Возвращает false, если передан пустой [externalId] или он длиннее 64 символов.
     */
    @JvmStatic
    public fun setExternalId(externalId: String): Boolean =
        runCatching {
            // An empty id is rejected here, not treated as a request to clear it.
            require(externalId.isNotEmpty()) { "externalId must not be empty; use clearExternalId instead" }
            // The limit is inclusive: 64 UTF-16 chars are accepted and 65 return false.
            require(externalId.length <= 64) { "externalId is too long" }
            // True means only that validation passed and the launch call did not throw.
            CoroutineLauncher.launch(j.y, CoroutineDispatchers.background, null, r(o(externalId, null), null), 2)
        }.isSuccess
}
