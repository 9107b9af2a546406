/*
 * Feeds osmdroid 256-pixel PNG tiles for one city at zoom 0 to 19 by splitting each packed tile
 * index into zoom, x and y for the server path.
 */
package ru.ralvotor.courier

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

class ServerTileSource(private val city: String) : OnlineTileSourceBase(
    "DeliveryServer-$city",
    0, 19, 256, ".png",
    arrayOf("https://maps.example")
) {
    override fun getTileURLString(pMapTileIndex: Long): String {
        val z = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        return "https://maps.example/api/v1/maps/tile/$city/$z/$x/$y.png"
    }
}
