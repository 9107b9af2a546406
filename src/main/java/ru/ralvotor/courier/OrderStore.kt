/*
 * Keeps the courier's own orders and the published orders as state flows that observers read,
 * along with loading and error flags. Each server call goes through ApiService, and on success the
 * local lists are edited directly so observers see the change without waiting for a reload.
 * respond and acceptGroup remove the handled orders from the published list and then reload the
 * courier's orders, sometimes in App.scope so the caller does not wait.
 */
package ru.ralvotor.courier

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class OrderStore {
    val orders = MutableStateFlow<List<Order>>(emptyList())
    val publishedOrders = MutableStateFlow<List<Order>>(emptyList())
    val isLoading = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)

    /**
     * If loading fails, the previous orders stay and only the error text changes; finally clears
     * isLoading on both paths.
     */
    suspend fun loadOrders() {
        isLoading.value = true
        try {
            orders.value = ApiService.getMyOrders()
            error.value = null
        } catch (e: Exception) {
            error.value = authErrorText(e)
        } finally {
            isLoading.value = false
        }
    }

    suspend fun loadPublished() {
        // Any failure is swallowed, so the published list keeps its last value and error is left
        // untouched.
        runCatching { publishedOrders.value = ApiService.getPublishedOrders() }
    }

    suspend fun respond(id: Int, courierId: Int, response: String) {
        ApiService.respondOrder(id, courierId, response)
        publishedOrders.value = publishedOrders.value.filter { it.id != id }
        Notifier.cancelOrderNotification(id.toString())
        if (response == "accepted") {
            // Refresh in the background, then open the accepted order
            // if it is among the courier's orders.
            App.scope.launch {
                loadOrders()
                if (orders.value.any { it.id == id }) {
                    PendingNavigation.target.value = "order/$id"
                }
            }
        } else {
            // Any response other than "accepted" reloads inline, so respond returns only after the
            // reload.
            loadOrders()
        }
    }

    suspend fun acceptGroup(groupId: Int, courierId: Int) {
        ApiService.acceptGroup(groupId, courierId)
        // Drop the whole group from the published list and refresh in the background.
        publishedOrders.value = publishedOrders.value.filter { it.groupId != groupId }
        App.scope.launch { loadOrders() }
    }

    suspend fun updateStatus(id: Int, status: String): Order {
        val order = ApiService.updateOrderStatus(id, status)
        // If the id is not in the list, nothing changes and the returned order is not added.
        orders.value = orders.value.map { if (it.id == id) order else it }
        // A delivered order no longer needs its point progress.
        if (status == "delivered") App.pointProgress.clear(id)
        return order
    }

    suspend fun markOutForDelivery(id: Int, courierId: Int) {
        val order = ApiService.setOutForDelivery(id, courierId)
        // Other active orders of the same group get the flag reset as well.
        orders.value = orders.value.map {
            when {
                it.id == id -> order
                // For example, if order 5 in group 2 is marked, active orders 6 and 7 in group 2
                // get false, and delivered ones keep their flag.
                order.groupId != null && it.groupId == order.groupId &&
                    it.status !in listOf("delivered", "cancelled") -> it.copy(outForDelivery = false)
                else -> it
            }
        }
    }

    fun updateStatusLocal(id: Int, status: String?) {
        if (status == null) return
        orders.value = orders.value.map {
            if (it.id == id) it.copy(status = status) else it
        }
    }

    fun removeOrder(id: Int) {
        orders.value = orders.value.filter { it.id != id }
        publishedOrders.value = publishedOrders.value.filter { it.id != id }
    }
}
