/*
 * Unit tests for the pure helpers behind the screens: error text, short addresses, order grouping,
 * intermediate points, money format, version comparison, the phone mask and vehicle labels. Each
 * test feeds fixed inputs and checks the exact strings or lists, so a change in any rule's output
 * fails here first.
 */
package ru.ralvotor.courier

import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ralvotor.courier.ui.RuPhoneVisualTransformation
import ru.ralvotor.courier.ui.isNewerVersion
import ru.ralvotor.courier.ui.money

/** The pure rules the screens rest on. */
class CoreRulesTest {
    @Test
    fun friendlyError_prefersServerMessage_thenCodeText() {
        // A detail string wins. With a list of details, the first non-blank msg is used. A null
        // detail falls back to message. Text that is not JSON gives a fixed message chosen by the
        // status code.
        assertEquals("Неверный пароль", ApiService.friendlyError(401, """{"detail":"Неверный пароль"}"""))
        assertEquals("Телефон обязателен", ApiService.friendlyError(422, """{"detail":[{"msg":""},{"msg":"Телефон обязателен"}]}"""))
        assertEquals("Нет такого", ApiService.friendlyError(404, """{"detail":null,"message":"Нет такого"}"""))
        assertEquals("Ошибка сервера. Попробуйте позже", ApiService.friendlyError(502, "<html>Bad gateway</html>"))
        assertEquals("Слишком много попыток. Попробуйте позже", ApiService.friendlyError(429, "{broken"))
    }

    @Test
    fun shortAddress_keepsStreetOrDropsRegions() {
        // Leading country and region parts are dropped, keeping the street with its house number,
        // or the last part when there is no street. Surrounding spaces are trimmed.
        assertEquals("ул. Ленина, 5", Order.shortAddress("Россия, Москва, ул. Ленина, 5"))
        assertEquals("Химки", Order.shortAddress("Россия, Московская область, Химки"))
        assertEquals("Склад", Order.shortAddress("  Склад  "))
    }

    @Test
    fun splitOrderGroups_sortsGroupsAndKeepsLooseOrder() {
        // Groups come out sorted by groupId. Inside group 2, priority 1 comes before a null
        // priority. Orders with no group keep their input order, 5 then 2.
        val list = listOf(
            Order(id = 5), Order(id = 3, groupId = 2, groupPriority = null),
            Order(id = 4, groupId = 2, groupPriority = 1), Order(id = 1, groupId = 1), Order(id = 2),
        )
        val (groups, loose) = splitOrderGroups(list)
        assertEquals(listOf(1, 2), groups.map { it.id })
        assertEquals(listOf(4, 3), groups[1].orders.map { it.id })
        assertEquals(listOf(5, 2), loose.map { it.id })
    }

    @Test
    fun intermediatePoints_sortedByOrderIndex() {
        // Points typed pickup or delivery are left out even with an orderIndex, as D is. The rest
        // are sorted by orderIndex.
        val o = Order(id = 1, points = listOf(
            OrderPoint("B", orderIndex = 2), OrderPoint("P", pointType = "pickup"),
            OrderPoint("A", orderIndex = 1), OrderPoint("D", pointType = "delivery", orderIndex = 0),
        ))
        assertEquals(listOf("A", "B"), o.intermediatePoints.map { it.address })
    }

    @Test
    fun money_groupsDigitsAndKeepsKopecks() {
        // 1234567.891 rounds to kopecks and gets space-grouped thousands with a comma. Whole sums
        // drop the kopecks, -0.5 keeps its sign and a leading zero, and null gives zero roubles.
        assertEquals("1 234 567,89 ₽", money(1234567.891))
        assertEquals("12 ₽", money(12.0))
        assertEquals("-0,50 ₽", money(-0.5))
        assertEquals("0 ₽", money(null))
    }

    @Test
    fun isNewerVersion_comparesNumericSegments() {
        // Segments compare as numbers, so 10 beats 9. A missing trailing segment equals 0, and a
        // suffixed segment does not make 1.2 newer than 1.3.
        assertTrue(isNewerVersion("1.10.0", "1.9.9"))
        assertFalse(isNewerVersion("1.2", "1.2.0"))
        assertFalse(isNewerVersion("1.2-beta", "1.3"))
    }

    @Test
    fun ruPhoneMask_formatsAndMapsCursor() {
        val t = RuPhoneVisualTransformation().filter(AnnotatedString("79161234567"))
        assertEquals("+7 (916) 123-45-67", t.text.text)
        // Original offset 4 sits after "7916", which in the mask is after "+7 (916", 7 characters.
        // Transformed offset 8, just past the ")", maps back to 4.
        assertEquals(7, t.offsetMapping.originalToTransformed(4))
        assertEquals(4, t.offsetMapping.transformedToOriginal(8))
        // A partial number is masked only as far as its digits go.
        assertEquals("+7 (91", RuPhoneVisualTransformation().filter(AnnotatedString("791")).text.text)
    }

    @Test
    fun vehicleType_localizedWithFallbacks() {
        // Surrounding spaces and letter case do not matter. These arguments give the capitalised
        // electric-scooter label, and an empty type gives a dash.
        assertEquals("Автомобиль", VehicleType.localized(" Car "))
        assertEquals("Электросамокат", VehicleType.localized("e-scooter", "электросамокат"))
        assertEquals("—", VehicleType.localized(""))
    }
}
