// Replaces the unavailable courier backend for the tests and the start command (stubs/README-section.md):
// map data made here, one-colour PNG tiles and a real .mbtiles per city (Android's SQLite: runs inside Robolectric).
package ru.ralvotor.courier.stubs

import android.database.sqlite.SQLiteDatabase
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal object MapFiles {
    /** Built files and tiles by their city's JSON: the same city gives the same bytes (Range resumes rely on it). */
    private val built = ConcurrentHashMap<String, ByteArray>()
    private val pngs = ConcurrentHashMap<String, ByteArray>()

    fun city(nameEn: String): JsonObject? = synchronized(Backend) {
        Backend.settings.arr("cities").map { it.jsonObject }.firstOrNull { it.s("name_en") == nameEn }
    }

    /** The city as GET /api/v1/maps/config lists it. */
    fun cityJson(c: JsonObject): JsonObject {
        val size = mbtiles(c).size
        return JsonObject(c.filterKeys { it != "tile_color" } + obj("tile_count" to tiles(c).size, "size_bytes" to size,
            "size_mb" to Math.round(size / 10485.76) / 100.0))
    }

    /** A 256×256 PNG in the city's tile_color. */
    fun png(c: JsonObject): ByteArray = pngs.getOrPut(c.s("tile_color") ?: "#E0E0E0") {
        val rgb = (c.s("tile_color") ?: "#E0E0E0").removePrefix("#").toInt(16)
        val row = ByteArray(1 + 256 * 3) { i -> if (i == 0) 0 else (rgb shr (16 - 8 * ((i - 1) % 3)) and 0xFF).toByte() }
        val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { d -> repeat(256) { d.write(row) } } }.toByteArray()
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(256); writeInt(256); write(byteArrayOf(8, 2, 0, 0, 0)) } }
        chunk("IHDR", header.toByteArray()); chunk("IDAT", pixels); chunk("IEND", ByteArray(0))
        out.toByteArray()
    }

    /** (z, x, y) of every tile covering the city's bounds at its zoom_levels [min, max]; y counted from the north. */
    fun tiles(c: JsonObject): List<Triple<Int, Int, Int>> {
        val b = c["bounds"]!!.jsonObject; val zooms = c.arr("zoom_levels").map { it.toString().toInt() }
        return (zooms.first()..zooms.last()).flatMap { z ->
            val n = 1 shl z
            fun x(lon: Double) = floor((lon + 180) / 360 * n).toInt().coerceIn(0, n - 1)
            fun y(lat: Double) = Math.toRadians(lat).let { floor((1 - ln(tan(it) + 1 / cos(it)) / PI) / 2 * n).toInt().coerceIn(0, n - 1) }
            (x(b.d("min_lon")!!)..x(b.d("max_lon")!!)).flatMap { x -> (y(b.d("max_lat")!!)..y(b.d("min_lat")!!)).map { y -> Triple(z, x, y) } }
        }
    }

    /** The city's .mbtiles: metadata and one tile row per covering tile (rows counted from the south, as MBTiles does). */
    fun mbtiles(c: JsonObject): ByteArray = built.getOrPut(c.toString()) {
        val f = File.createTempFile("stub-city-", ".mbtiles").apply { delete() }
        val db = SQLiteDatabase.openOrCreateDatabase(f, null)
        try {
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            db.execSQL("CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)")
            db.beginTransaction()
            val b = c["bounds"]!!.jsonObject; val zooms = c.arr("zoom_levels").map { it.toString() }
            mapOf("name" to c.s("name"), "format" to "png", "type" to "baselayer", "version" to "1", "minzoom" to zooms.first(), "maxzoom" to zooms.last(),
                "bounds" to listOf("min_lon", "min_lat", "max_lon", "max_lat").joinToString(",") { b.s(it)!! })
                .forEach { (k, v) -> db.execSQL("INSERT INTO metadata (name, value) VALUES (?, ?)", arrayOf(k, v)) }
            val insert = db.compileStatement("INSERT INTO tiles (zoom_level, tile_column, tile_row, tile_data) VALUES (?, ?, ?, ?)")
            val image = png(c)
            tiles(c).forEach { (z, x, y) ->
                insert.clearBindings()
                insert.bindLong(1, z.toLong()); insert.bindLong(2, x.toLong()); insert.bindLong(3, ((1 shl z) - 1 - y).toLong()); insert.bindBlob(4, image)
                insert.executeInsert()
            }
            db.setTransactionSuccessful()
        } finally {
            if (db.inTransaction()) db.endTransaction()
            db.close()
        }
        f.readBytes().also { f.delete() }
    }
}
