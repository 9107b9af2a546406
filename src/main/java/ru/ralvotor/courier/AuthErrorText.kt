package ru.ralvotor.courier

import java.io.IOException

/**
 * Текст ошибки для экрана: у ApiException это уже понятное сообщение сервера или текст по коду,
 * у сетевых сбоев — «нет связи».
 */
fun authErrorText(e: Exception): String = when (e) {
    is ApiException -> e.message ?: ApiService.friendlyError(e.code, "")
    is IOException -> "Нет связи с сервером. Проверьте интернет"
    else -> "Не удалось выполнить запрос. Попробуйте ещё раз"
}
