// Stand-in for the KYC server, written for tests: NOT the real server. It serves the endpoints
// the app's KycApiService calls, on 127.0.0.1, keeping all state in memory, and computes every
// answer from what was sent using the simple pixel rules in ImageRules.kt:
//  - process_frame: face = skin rule on the central region; liveness once the session has seen
//    >= 3 face frames and at least one face frame differed from the previous one (blink_count =
//    number of such changes).
//  - scan_id: ID fields from the black/white strip on the front (IdStrip); face pre-check =
//    similarity of the front's photo area (left third of the width, top 75% of the height) to the
//    session's whole latest face frame, match at >= 0.6 (0 with no face yet). Marks the session
//    enrolled and keeps the ID's full name.
//  - fingerprint enroll / enroll_four: keep the images (whole-image signatures); quality = grey
//    std-dev / 64. Marks the session enrolled.
//  - face_login: best central-region similarity among enrolled sessions' latest faces;
//    thresholds quick 0.75, standard 0.85 (default), high 0.92.
//  - finger challenge: random target 1..5; fingers counted by the row-run skin rule.
//  - fingerprint verify: best whole-image similarity to the user's enrolled fingers, match >= 0.8.
package com.dratalor.kyc.stub.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Random
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class KycServerStub(private val random: Random = Random()) {
    companion object {
        /** Cells of the ID strip for [text] (rows of cells, true = black); layout in IdStrip. */
        fun encodeStrip(text: String): List<BooleanArray> = IdStrip.encodeStrip(text)
    }

    private class Fail(val code: Int, message: String) : Exception(message)

    private class Session(val id: String) {
        var faceFrames = 0
        var blinkCount = 0
        var lastFaceSig: DoubleArray? = null
        var latestFace: BufferedImage? = null
        var latestFaceWholeSig: DoubleArray? = null
        var idData: Map<String, String>? = null
        var fullName: String? = null
        val fingers = LinkedHashMap<String, DoubleArray>()
        var enrolled = false
        var target: Int? = null
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val gson = GsonBuilder().serializeNulls().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("KycServerStub not started")}/"

    /** Starts on 127.0.0.1:[port] (0 = any free port) and returns the bound port. */
    @Synchronized
    fun start(port: Int = 0): Int {
        check(server == null) { "KycServerStub already started" }
        System.setProperty("java.awt.headless", "true")
        val n = AtomicInteger()
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "kyc-stub-${n.incrementAndGet()}").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = pool
        s.start()
        server = s; executor = pool
        return s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null
    }

    private fun handle(ex: HttpExchange) {
        var code = 200
        val reply: Map<String, Any?> = try {
            if (ex.requestMethod != "POST") throw Fail(405, "Method not allowed")
            val body = ex.requestBody.readBytes()
            route(ex.requestURI.path.trim('/'), ex.requestHeaders.getFirst("Content-Type"), body)
        } catch (f: Fail) {
            code = f.code; mapOf("success" to false, "error" to f.message)
        } catch (e: Exception) {
            code = 500; mapOf("success" to false, "error" to "Internal error: ${e.message}")
        }
        val bytes = gson.toJson(reply).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(path: String, contentType: String?, body: ByteArray): Map<String, Any?> {
        if (path == "api/start_kyc") return startKyc()
        if (path == "api/face_login/finger_challenge/start") return startChallenge(body)
        val form = Form.parse(contentType, body)
        return when (path) {
            "process_frame" -> processFrame(form)
            "api/scan_id" -> scanId(form)
            "api/fingerprint/enroll" -> enrollFingerprint(form)
            "api/fingerprint/enroll_four" -> enrollFour(form)
            "api/face_login" -> faceLogin(form)
            "api/face_login/finger_challenge/verify_with_gemini" -> verifyChallenge(form)
            "api/face_login/fingerprint/verify" -> verifyFingerprint(form)
            else -> throw Fail(404, "Unknown endpoint: /$path")
        }
    }

    private fun session(id: String?, key: String): Session {
        if (id.isNullOrBlank()) throw Fail(400, "Missing $key")
        return sessions[id] ?: throw Fail(404, "Unknown session: $id")
    }

    private fun image(part: Part?): BufferedImage {
        if (part == null) throw Fail(400, "No image received")
        return ImageRules.decode(part.bytes) ?: throw Fail(400, "Invalid image")
    }

    private fun round(v: Double) = Math.round(v * 10000) / 10000.0

    private fun startKyc(): Map<String, Any?> {
        val id = UUID.randomUUID().toString()
        sessions[id] = Session(id)
        return mapOf("success" to true, "status" to "started", "session_id" to id)
    }

    private fun processFrame(form: Form): Map<String, Any?> {
        val s = session(form.text("session_id"), "session_id")
        val img = image(form.file("frame") ?: form.anyFile())
        val face = ImageRules.hasFace(img)
        var changed = false
        val live: Boolean
        val blinks: Int
        synchronized(s) {
            if (face) {
                val sig = ImageRules.centralSignature(img)
                val prev = s.lastFaceSig
                if (prev != null && ImageRules.meanAbsDiff(prev, sig) > ImageRules.DIFF_THRESHOLD) { s.blinkCount++; changed = true }
                s.lastFaceSig = sig; s.faceFrames++
                s.latestFace = img; s.latestFaceWholeSig = ImageRules.signature(img)
            }
            live = s.faceFrames >= 3 && s.blinkCount >= 1
            blinks = s.blinkCount
        }
        val feedback = when {
            !face -> "Position your face in the oval"
            live -> "Liveness confirmed"
            else -> "Face detected - please blink"
        }
        return mapOf("success" to true, "face_detected" to face, "liveness_detected" to (face && live),
            "blink_detected" to changed, "blink_count" to blinks, "feedback" to listOf(feedback), "session_id" to s.id)
    }

    private fun scanId(form: Form): Map<String, Any?> {
        val s = session(form.text("session_id"), "session_id")
        val front = image(form.file("image_front", "id_front"))
        image(form.file("image_back", "id_back"))
        val f = IdStrip.decode(front) ?: return mapOf("success" to false, "error" to "Could not read the ID document")
        val idData = linkedMapOf("document_type" to f[0], "document_number" to f[1], "full_name" to f[2],
            "date_of_birth" to f[3], "expiry_date" to f[4])
        val photoSig = ImageRules.signature(front, 0, 0, front.width / 3, (front.height * IdStrip.TOP_FRACTION).toInt())
        val faceSig = synchronized(s) {
            s.idData = idData; s.fullName = f[2]; s.enrolled = true
            s.latestFaceWholeSig
        }
        val sim = if (faceSig == null) 0.0 else round(ImageRules.similarity(photoSig, faceSig))
        val match = sim >= 0.6
        val msg = when {
            faceSig == null -> "No face captured for this session"
            match -> "Face matches the ID photo"
            else -> "Face does not match the ID photo"
        }
        return mapOf("success" to true, "id_data" to idData,
            "face_pre_verification" to mapOf("match" to match, "confidence" to sim, "message" to msg),
            "verification_result" to mapOf("face_match" to mapOf("confidence" to sim, "is_match" to match)))
    }

    private fun fingerResult(img: BufferedImage): Map<String, Any?> {
        val q = round(ImageRules.quality(img))
        return mapOf("success" to true, "quality_score" to q, "pattern_extracted" to (q >= 0.1),
            "processed_image" to ImageRules.processedBase64(img))
    }

    private fun enrollFingerprint(form: Form): Map<String, Any?> {
        val s = session(form.text("session_id"), "session_id")
        val img = image(form.file("fingerprint_image") ?: form.anyFile())
        val r = fingerResult(img)
        val name = synchronized(s) {
            val name = "finger_${s.fingers.size + 1}"
            s.fingers[name] = ImageRules.signature(img); s.enrolled = true
            name
        }
        val extracted = r["pattern_extracted"] == true
        return mapOf("success" to true, "session_id" to s.id, "fingerprint_enrolled" to true,
            "pattern_extracted" to extracted, "quality_score" to r["quality_score"],
            "processed_fingerprint" to r["processed_image"],
            "message" to if (extracted) "Fingerprint enrolled as $name" else "Fingerprint enrolled as $name, but it shows little detail")
    }

    private fun enrollFour(form: Form): Map<String, Any?> {
        val s = session(form.text("session_id"), "session_id")
        val reply = LinkedHashMap<String, Any?>()
        val images = listOf("index", "middle", "ring", "little").associateWith { n -> form.file("${n}_image")?.let { image(it) } }
        var count = 0
        for ((n, img) in images) {
            if (img == null) {
                reply["${n}_result"] = mapOf("success" to false, "quality_score" to 0.0, "pattern_extracted" to false, "processed_image" to null)
                continue
            }
            reply["${n}_result"] = fingerResult(img)
            synchronized(s) { s.fingers[n] = ImageRules.signature(img); s.enrolled = true }
            count++
        }
        if (count == 0) return mapOf("success" to false, "fingerprints_enrolled" to 0, "error" to "No fingerprint images received")
        return linkedMapOf<String, Any?>("success" to true, "fingerprints_enrolled" to count,
            "message" to "$count fingerprint(s) enrolled") + reply
    }

    private fun faceLogin(form: Form): Map<String, Any?> {
        val login = session(form.text("login_session_id"), "login_session_id")
        val threshold = when (form.text("security_level")?.lowercase()) { "quick" -> 0.75; "high" -> 0.92; else -> 0.85 }
        val img = image(form.file("image", "face_image") ?: form.anyFile())
        if (!ImageRules.hasFace(img)) return mapOf("success" to false, "error" to "No face detected", "confidence" to 0.0)
        val sig = ImageRules.centralSignature(img)
        var best: Session? = null
        var bestSim = 0.0
        for (s in sessions.values) {
            if (s.id == login.id) continue
            val other = synchronized(s) { if (s.enrolled) s.lastFaceSig else null } ?: continue
            val sim = ImageRules.similarity(sig, other)
            if (sim > bestSim) { bestSim = sim; best = s }
        }
        bestSim = round(bestSim)
        val user = best
        if (user == null || bestSim < threshold) return mapOf("success" to false, "error" to "Face not recognized", "confidence" to bestSim)
        val (name, hasFingers) = synchronized(user) { user.fullName to user.fingers.isNotEmpty() }
        return mapOf("success" to true, "user" to mapOf("session_id" to user.id, "full_name" to name),
            "authentication" to mapOf("method" to "face", "confidence" to bestSim, "threshold_used" to threshold, "status" to "authenticated"),
            "user_id" to user.id, "user_name" to name, "confidence" to bestSim,
            "requires_fingerprint" to hasFingers, "requires_finger_challenge" to false,
            "message" to "Welcome back${if (name != null) ", $name" else ""}")
    }

    private fun startChallenge(body: ByteArray): Map<String, Any?> {
        val json = try { gson.fromJson(String(body, Charsets.UTF_8), JsonObject::class.java) } catch (e: Exception) { null }
        val id = json?.get("login_session_id")?.takeIf { it.isJsonPrimitive }?.asString
        val s = session(id, "login_session_id")
        val target = random.nextInt(5) + 1
        synchronized(s) { s.target = target }
        return mapOf("success" to true, "target_fingers" to target, "login_session_id" to s.id, "mode" to "count",
            "message" to "Show $target finger(s)")
    }

    private fun verifyChallenge(form: Form): Map<String, Any?> {
        val s = session(form.text("login_session_id"), "login_session_id")
        val target = synchronized(s) { s.target } ?: throw Fail(400, "No finger challenge started for this session")
        val (count, agreeing) = ImageRules.countFingers(image(form.anyFile()))
        val match = count == target
        return mapOf("success" to true, "finger_count" to count, "detected_fingers" to count, "target_fingers" to target,
            "is_match" to match, "completed" to match, "hand_detected" to (count > 0),
            "confidence" to if (count > 0 && agreeing >= 0.5) "high" else "low",
            "message" to if (match) "Correct!" else "Detected $count finger(s), expected $target")
    }

    private fun verifyFingerprint(form: Form): Map<String, Any?> {
        val login = session(form.text("login_session_id"), "login_session_id")
        val user = session(form.text("user_session_id"), "user_session_id")
        val img = image(form.file("fingerprint_image") ?: form.anyFile())
        val fingers = synchronized(user) { user.fingers.toMap() }
        if (fingers.isEmpty()) return mapOf("success" to false, "match" to false, "is_match" to false,
            "login_session_id" to login.id, "error" to "No fingerprints enrolled for this user")
        val sig = ImageRules.signature(img)
        val sims = fingers.mapValues { ImageRules.similarity(sig, it.value) }
        val (bestName, best) = sims.maxByOrNull { it.value }!!.toPair()
        val match = best >= 0.8
        val reply = linkedMapOf<String, Any?>("success" to true, "match" to match, "is_match" to match,
            "login_session_id" to login.id, "confidence" to round(best), "threshold" to 0.8,
            "match_count" to sims.count { it.value >= 0.8 }, "matched_finger" to if (match) bestName else null,
            "message" to if (match) "Fingerprint matched ($bestName)" else "Fingerprint does not match")
        if (!match) reply["error"] = "Fingerprint does not match"
        return reply
    }
}

/** Starts the stub on args[0] (0 or absent = any free port) and prints its base URL. */
fun main(args: Array<String>) {
    val stub = KycServerStub()
    stub.start(args.getOrNull(0)?.toIntOrNull() ?: 0)
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println(stub.baseUrl)
}
