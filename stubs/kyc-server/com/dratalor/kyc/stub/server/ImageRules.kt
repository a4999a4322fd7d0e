// Stand-in for the KYC server, written for tests: NOT the real server. These are the simple,
// deterministic pixel rules it uses instead of real face/OCR/fingerprint models:
//  - skin pixel: r>95, g>40, b>20, r>g, r>b, r-g>15 (8-bit RGB).
//  - face present: more than 25% of the pixels in the central region (middle half of the width
//    and of the height) are skin pixels.
//  - signature: 16x16 grid of mean grey values (0.299r+0.587g+0.114b) over a region;
//    similarity = 1 - mean|a-b|/255 (0..1). Two frames "differ" when mean|a-b| > 2.0.
//  - finger count: in each row of the upper 60% of the image, count separate horizontal runs of
//    skin pixels at least 2% of the width long; the count is the most frequent nonzero per-row
//    count (ties: the larger), capped at 5; 0 if no row has a run.
//  - quality: standard deviation of grey levels / 64, capped at 1.
//  - ID strip: see IdStrip below.
package com.dratalor.kyc.stub.server

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.sqrt

object ImageRules {
    const val DIFF_THRESHOLD = 2.0

    fun decode(bytes: ByteArray): BufferedImage? =
        try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null }

    fun isSkin(rgb: Int): Boolean {
        val r = (rgb shr 16) and 0xFF; val g = (rgb shr 8) and 0xFF; val b = rgb and 0xFF
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - g > 15
    }

    fun grey(rgb: Int): Double =
        0.299 * ((rgb shr 16) and 0xFF) + 0.587 * ((rgb shr 8) and 0xFF) + 0.114 * (rgb and 0xFF)

    /** Fraction of skin pixels in the central region (x in [w/4, 3w/4), y in [h/4, 3h/4)). */
    fun centralSkinFraction(img: BufferedImage): Double {
        val x0 = img.width / 4; val x1 = img.width * 3 / 4; val y0 = img.height / 4; val y1 = img.height * 3 / 4
        var skin = 0; var total = 0
        for (y in y0 until y1) for (x in x0 until x1) { total++; if (isSkin(img.getRGB(x, y))) skin++ }
        return if (total == 0) 0.0 else skin.toDouble() / total
    }

    fun hasFace(img: BufferedImage): Boolean = centralSkinFraction(img) > 0.25

    /** 16x16 mean-grey signature of the region [x0,x1) x [y0,y1). */
    fun signature(img: BufferedImage, x0: Int = 0, y0: Int = 0, x1: Int = img.width, y1: Int = img.height): DoubleArray {
        val sig = DoubleArray(256); val cnt = IntArray(256)
        val w = maxOf(1, x1 - x0); val h = maxOf(1, y1 - y0)
        for (y in y0 until y1) for (x in x0 until x1) {
            val i = ((y - y0) * 16 / h) * 16 + (x - x0) * 16 / w
            sig[i] += grey(img.getRGB(x, y)); cnt[i]++
        }
        for (i in 0 until 256) if (cnt[i] > 0) sig[i] /= cnt[i]
        return sig
    }

    fun centralSignature(img: BufferedImage): DoubleArray =
        signature(img, img.width / 4, img.height / 4, img.width * 3 / 4, img.height * 3 / 4)

    fun meanAbsDiff(a: DoubleArray, b: DoubleArray): Double = a.indices.sumOf { abs(a[it] - b[it]) } / a.size

    fun similarity(a: DoubleArray, b: DoubleArray): Double = 1.0 - meanAbsDiff(a, b) / 255.0

    /** Finger count by the row-run rule (see top of file); returns count and the fraction of rows agreeing. */
    fun countFingers(img: BufferedImage): Pair<Int, Double> {
        val minRun = maxOf(1, (img.width * 0.02).toInt())
        val rows = maxOf(1, (img.height * 0.6).toInt())
        val freq = IntArray(64)
        for (y in 0 until rows) {
            var runs = 0; var len = 0
            for (x in 0..img.width) {
                if (x < img.width && isSkin(img.getRGB(x, y))) len++
                else { if (len >= minRun) runs++; len = 0 }
            }
            if (runs > 0) freq[minOf(runs, 63)]++
        }
        var best = 0
        for (n in 1 until 64) if (freq[n] > 0 && freq[n] >= freq[best].coerceAtLeast(1)) best = n
        if (best == 0) return 0 to 0.0
        return minOf(best, 5) to freq[best].toDouble() / rows
    }

    fun quality(img: BufferedImage): Double {
        var s = 0.0; var s2 = 0.0; val n = img.width.toDouble() * img.height
        for (y in 0 until img.height) for (x in 0 until img.width) { val g = grey(img.getRGB(x, y)); s += g; s2 += g * g }
        val mean = s / n
        return minOf(1.0, sqrt(maxOf(0.0, s2 / n - mean * mean)) / 64.0)
    }

    /** Grey, contrast-stretched (min->0, max->255), JPEG, Base64 (basic encoder). */
    fun processedBase64(img: BufferedImage): String {
        val g = Array(img.height) { y -> DoubleArray(img.width) { x -> grey(img.getRGB(x, y)) } }
        val min = g.minOf { it.minOrNull() ?: 0.0 }; val max = g.maxOf { it.maxOrNull() ?: 0.0 }
        val out = BufferedImage(img.width, img.height, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val v = if (max > min) ((g[y][x] - min) * 255 / (max - min)).toInt() else g[y][x].toInt()
            out.raster.setSample(x, y, 0, v.coerceIn(0, 255))
        }
        val bos = ByteArrayOutputStream()
        ImageIO.write(out, "jpg", bos)
        return Base64.getEncoder().encodeToString(bos.toByteArray())
    }
}

/**
 * Machine-readable strip on the FRONT of an ID (drawn by tests, read by the stub).
 * Layout, as fractions of the front image's width W and height H:
 *  - the strip is the bottom quarter: y from 0.75*H to H, full width;
 *  - it is a grid of ROWS=8 rows x COLS=48 columns of cells; cell (r, c) covers
 *    x in [c*W/48, (c+1)*W/48), y in [0.75*H + r*H/32, 0.75*H + (r+1)*H/32);
 *    black cell = bit 1, white cell = bit 0 (at 640x480 a cell is about 13x15 px);
 *  - bits are laid row-major (bit k is cell row k/48, column k%48); character i uses bits
 *    6i..6i+5, most significant bit first; 64 characters; the 6-bit value is an index into
 *    ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<-" (0 = space, used as padding).
 *  - text: TYPE<NUMBER<FULL NAME<DATE_OF_BIRTH<EXPIRY_DATE, e.g.
 *    "ID<012345678901<NGUYEN VAN AN<1990-01-15<2035-01-15": TYPE letters, NUMBER digits, NAME
 *    letters/spaces/'-', dates YYYY-MM-DD; trailing spaces are padding.
 * Reading: each cell's centre (middle half of the cell in both directions) is averaged in grey;
 * < 96 is black, > 160 is white, anything in between means "no strip". A decoded text must match
 * the field rules above, else the ID is unreadable.
 */
object IdStrip {
    const val ROWS = 8
    const val COLS = 48
    const val TOP_FRACTION = 0.75
    const val ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<-"
    const val CHARS = ROWS * COLS / 6
    private val FORMAT = Regex("([A-Z]+)<([0-9]+)<([A-Z][A-Z -]*)<(\\d{4}-\\d{2}-\\d{2})<(\\d{4}-\\d{2}-\\d{2})")

    /** Rows of cells, true = black. Throws IllegalArgumentException for unsupported text. */
    fun encodeStrip(text: String): List<BooleanArray> {
        val t = text.uppercase()
        require(t.length <= CHARS) { "Strip text longer than $CHARS characters" }
        val rows = List(ROWS) { BooleanArray(COLS) }
        t.padEnd(CHARS).forEachIndexed { i, ch ->
            val v = ALPHABET.indexOf(ch)
            require(v >= 0) { "Character '$ch' not in the strip alphabet" }
            for (b in 0 until 6) {
                val k = i * 6 + b
                rows[k / COLS][k % COLS] = (v shr (5 - b)) and 1 == 1
            }
        }
        return rows
    }

    /** Decoded fields (type, number, name, dob, expiry) or null when no valid strip is found. */
    fun decode(img: BufferedImage): List<String>? {
        val w = img.width.toDouble(); val h = img.height.toDouble()
        val bits = BooleanArray(ROWS * COLS)
        for (r in 0 until ROWS) for (c in 0 until COLS) {
            val cx0 = c * w / COLS; val cw = w / COLS
            val cy0 = h * TOP_FRACTION + r * h / (ROWS * 4); val ch = h / (ROWS * 4)
            var sum = 0.0; var n = 0
            for (y in (cy0 + ch / 4).toInt()..(cy0 + ch * 3 / 4).toInt().coerceAtMost(img.height - 1))
                for (x in (cx0 + cw / 4).toInt()..(cx0 + cw * 3 / 4).toInt().coerceAtMost(img.width - 1)) {
                    sum += ImageRules.grey(img.getRGB(x, y)); n++
                }
            val g = if (n == 0) 128.0 else sum / n
            if (g in 96.0..160.0) return null
            bits[r * COLS + c] = g < 96.0
        }
        val sb = StringBuilder()
        for (i in 0 until CHARS) {
            var v = 0
            for (b in 0 until 6) v = (v shl 1) or (if (bits[i * 6 + b]) 1 else 0)
            if (v >= ALPHABET.length) return null
            sb.append(ALPHABET[v])
        }
        val m = FORMAT.matchEntire(sb.toString().trimEnd()) ?: return null
        return m.groupValues.drop(1).map { it.trim() }
    }
}
