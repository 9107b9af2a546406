package ru.ralvotor.courier

/** Foreground/background состояние приложения. */
object AppLifecycle {
    /**
     * Volatile so a write from one thread is visible to readers on other threads.
     */
    @Volatile
    var isForeground: Boolean = false
}
