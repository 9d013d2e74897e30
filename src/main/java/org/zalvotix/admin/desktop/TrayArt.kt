/*
 * Prepares the tray icon image: prepare() keeps a given own image, otherwise rounds an opaque
 * square tile via cut() and passes other images through unchanged.
 */
package org.zalvotix.admin.desktop

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

/**
 * Processing of the tray icon image: isTile() checks the corners; prepare()
 * cuts a rounded square out of a tile (or uses the given own image).
 */
object TrayArt {
    /** True when all four corner pixels are (nearly) opaque, i.e. the icon is a square tile. */
    fun isTile(img: BufferedImage): Boolean {
        val w = img.width - 1; val h = img.height - 1
        // Alpha is the top byte of ARGB; any corner at or below 200 means the image has
        // transparent corners and is not treated as a tile.
        return listOf(0 to 0, w to 0, 0 to h, w to h).all { (x, y) -> (img.getRGB(x, y) ushr 24) > 200 }
    }

    fun prepare(app: BufferedImage, own: BufferedImage? = null): BufferedImage =
        own ?: if (isTile(app)) cut(app) else app

    /** Rounded square: the tile, slightly inset, clipped to a rounded square of at most 256 px. */
    fun cut(tile: BufferedImage, inset: Double = 0.03, radius: Double = 0.24): BufferedImage {
        // The output is square, sized by the larger side but capped at 256, so 512x300 gives 256.
        val size = minOf(maxOf(tile.width, tile.height), 256)
        val out = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        val r = size * radius
        g.color = Color.WHITE
        g.fill(RoundRectangle2D.Double(0.0, 0.0, size.toDouble(), size.toDouble(), r * 2, r * 2))
        // SrcIn keeps the white rounded square's alpha as a mask, so the tile is drawn only inside
        // it.
        g.composite = AlphaComposite.SrcIn
        val sx = (tile.width * inset).toInt(); val sy = (tile.height * inset).toInt()
        g.drawImage(tile, 0, 0, size, size, sx, sy, tile.width - sx, tile.height - sy, null)
        g.dispose()
        return out
    }
}
