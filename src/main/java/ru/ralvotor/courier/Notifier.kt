/*
 * Builds and posts the app's system notifications. Each kind goes through channel(), which creates
 * the channel lazily with the chosen sound in its id. It then goes through build(), which sets the
 * common look and a tap intent from openApp carrying EXTRA_ROUTE for MainActivity. Finally
 * manager.notify posts it with a tag and a hash-based id. Orders use the "order" tag and
 * orderId.hashCode(), so the full-screen and regular notifications for one order replace each
 * other, and cancelOrderNotification removes either. The context and NotificationManager are read
 * from App on every access.
 */
package ru.ralvotor.courier

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat

/**
 * Системные уведомления: новый заказ (полноэкранный), новости, чат. Нажатие открывает приложение
 * с маршрутом в extra [EXTRA_ROUTE].
 */
object Notifier {
    const val EXTRA_ROUTE = "route"
    private const val ORDER_TAG = "order"

    private val context: Context get() = App.getContext()
    private val manager: NotificationManager
        get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** Канал на каждый выбранный звук: звук канала после создания не меняется. */
    private fun channel(id: String, name: String, importance: Int, soundId: String?): String {
        // Example: id "orders" with sound "bell" gives channel "orders_bell". Picking another
        // sound creates a new channel rather than changing the old one, and with no sound the bare
        // id is used.
        val channelId = if (soundId != null) "${id}_$soundId" else id
        if (manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(NotificationChannel(channelId, name, importance).apply {
                // getIdentifier returns 0 for an unknown name, and then the channel keeps the
                // system default sound.
                val res = soundId?.let { context.resources.getIdentifier(it, "raw", context.packageName) } ?: 0
                if (res != 0) setSound(
                    Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$res"),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
                )
            })
        }
        return channelId
    }

    private fun openApp(route: String?, requestCode: Int): PendingIntent {
        // It falls back to an empty intent when there is no launch intent, and setPackage limits
        // it to this app. MainActivity reads the extra in onCreate or onNewIntent.
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .setPackage(context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra(EXTRA_ROUTE, route)
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so the newest route wins. Different request codes keep the intents of
        // different notifications apart.
        return PendingIntent.getActivity(context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private fun build(channelId: String, title: String, text: String, route: String?, requestCode: Int) =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(openApp(route, requestCode))

    /** Канал заказов со звуком, выбранным в настройках. */
    private fun orderChannel() =
        channel("orders", "Новые заказы", NotificationManager.IMPORTANCE_HIGH, App.settings.orderSoundId.value)

    /** Новый заказ со звуком, выбранным в настройках. */
    fun showNewOrderNotification(orderId: String, text: String) {
        val ch = orderChannel()
        // Маршрут к заказу только у настоящего заказа; группа и проверка звука открывают главный экран.
        val route = orderId.toIntOrNull()?.takeIf { it > 0 }?.let { "order/$it" }
        val n = build(ch, "Новый заказ", text, route, orderId.hashCode())
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        manager.notify(ORDER_TAG, orderId.hashCode(), n)
    }

    /** Новый заказ в фоне: полноэкранное уведомление поверх блокировки. */
    fun showIncomingOrderFullScreen(orderId: String, pickup: String, cost: String?) {
        val ch = orderChannel()
        // Example: pickup "A" and cost "350" give "A · 350 ₽". A blank pickup leaves only the cost
        // part.
        val text = listOfNotNull(pickup.ifBlank { null }, cost?.let { "$it ₽" }).joinToString(" · ")
        // The full-screen intent has no route, so it only brings the app forward. It shares its
        // request code with the content intent.
        val open = openApp(null, orderId.hashCode())
        val n = build(ch, "Новый заказ №$orderId", text, null, orderId.hashCode())
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(open, true)
            .build()
        manager.notify(ORDER_TAG, orderId.hashCode(), n)
    }

    fun cancelOrderNotification(orderId: String) {
        manager.cancel(ORDER_TAG, orderId.hashCode())
    }

    fun showNewsNotification(title: String, body: String, type: String, image: String?) {
        val ch = channel("news", "Новости и заказы", NotificationManager.IMPORTANCE_DEFAULT, null)
        // The id is derived from type, title and body, so an identical repeat replaces the earlier
        // notification instead of stacking.
        val id = "$type:$title:$body".hashCode()
        manager.notify("news", id, build(ch, title, body, "notifications", id).build())
    }

    fun showChatNotification(chatType: String, orderId: Int?, title: String, body: String) {
        val ch = channel("chat", "Сообщения", NotificationManager.IMPORTANCE_HIGH, App.settings.chatSoundId.value)
        // Each conversation gets one notification: a new message in the same chat replaces the
        // previous one because the id is the route's hash.
        val route = if (chatType == "operator") "chat/operator" else "chat/client/${orderId ?: 0}"
        manager.notify("chat", route.hashCode(), build(ch, title, body, route, route.hashCode()).build())
    }
}
