package ru.ralvotor.courier

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Pending navigation route, such as "order/{id}".
 */
object PendingNavigation {
    /**
     * Null means nothing is pending; set after an accepted order loads.
     */
    val target = MutableStateFlow<String?>(null)
}
