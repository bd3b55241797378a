/*
 * Stand-in for the app's backend (login, student info, registration, units, chapters, progress,
 * certificates + template image, feedback, passwords, account cancelling, latest IDE resource
 * version + its zip). A JDK HttpServer on 127.0.0.1; data kept in memory, loaded from seed.json.
 * Answers {code, msg, data}; code 200 is success.
 */
package com.prinevia.stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

class StubServer private constructor(port: Int) {
    private class Refused(val code: Int, msg: String) : Exception(msg)
    private object NoRoute : Exception()

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private lateinit var data: JsonObject
    private val tokens = HashMap<String, Int>()   // token -> 学生id
    private val zip by lazy { ideZip() }
    private val template by lazy { templatePng() }

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        reset()
        http.createContext("/") { handle(it) }
        http.start()
    }

    /** 数据回到 seed, 已发的 token 作废 */
    @Synchronized
    fun reset() {
        val text = StubServer::class.java.getResourceAsStream("seed.json")?.use { it.readBytes() }
            ?: File("stubs/com/prinevia/stubserver/seed.json").readBytes()
        data = gson.fromJson(String(text, Charsets.UTF_8), JsonObject::class.java)
        tokens.clear()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val p = form(ex.requestURI.rawQuery) + form(String(ex.requestBody.readBytes(), Charsets.UTF_8))
        val out = try {
            when (ex.requestURI.path) {
                "/files/template.png" -> "image/png" to template
                "/files/ide.zip" -> "application/zip" to zip
                else -> "application/json;charset=UTF-8" to api(ex.requestURI.path, p, ex.requestHeaders.getFirst("token"))
            }
        } catch (e: NoRoute) {
            null
        }
        if (out == null) {
            ex.sendResponseHeaders(404, -1)
        } else {
            ex.responseHeaders.add("Content-Type", out.first)
            ex.sendResponseHeaders(200, out.second.size.toLong())
            ex.responseBody.write(out.second)
        }
        ex.close()
    }

    @Synchronized
    private fun api(path: String, p: Map<String, String>, token: String?): ByteArray {
        val res = try {
            obj("code" to 200, "msg" to "success", "data" to route(path, p, token))
        } catch (e: Refused) {
            obj("code" to e.code, "msg" to e.message, "data" to null)
        }
        return res.toString().toByteArray(Charsets.UTF_8)
    }

    private fun route(path: String, p: Map<String, String>, token: String?): JsonElement? {
        fun int(k: String) = p[k]?.toIntOrNull() ?: throw Refused(10000, "参数错误")
        fun me() = list("students").firstOrNull { it.int("id") == tokens[token] } ?: throw Refused(119004, "登录过期，请重新登录！")
        fun unitChapters() = (list("units").firstOrNull { it.int("id") == int("unitId") } ?: throw Refused(10006, "单元不存在"))
            .getAsJsonArray("chapters").map { it.asJsonObject }
        return when (path) {
            "/api/user/login" -> {
                val s = list("students").firstOrNull { it.str("userName") == p["account"] && it.str("password") == p["password"] }
                    ?: throw Refused(10001, "账号或密码错误")
                if (s.has("cancelled")) throw Refused(10002, "该账号已注销")
                val t = UUID.randomUUID().toString().replace("-", "")
                tokens[t] = s.int("id")
                obj("token" to t, "name" to s.str("name"), "id" to s.int("id"))
            }
            "/api/student/select", "/api/student/personal" -> profile(me())
            "/api/student/update" -> {
                val s = me()
                if (int("id") != s.int("id")) throw Refused(10003, "学生信息不存在")
                if (p["name"].isNullOrBlank()) throw Refused(10000, "参数错误")
                s.addProperty("name", p["name"])
                s.addProperty("sex", int("sex"))
                s.addProperty("gradeId", int("gradeId"))
                s.addProperty("enable", 1)
                JsonPrimitive(true)
            }
            "/api/register/status" -> data["registerStatus"]
            "/api/register" -> {
                val account = p["account"].orEmpty()
                if (account.isEmpty() || p["password"].isNullOrEmpty()) throw Refused(10004, "账号和密码不能为空")
                if (list("students").any { it.str("userName") == account }) throw Refused(10005, "该账号已注册")
                data.getAsJsonArray("students").add(obj("id" to list("students").maxOf { it.int("id") } + 1,
                    "userName" to account, "password" to p["password"], "name" to p["name"].orEmpty(), "sex" to 1,
                    "gradeId" to 0, "courseVersion" to 2, "enable" to 0, "learned" to JsonArray()))
                JsonPrimitive(true)
            }
            "/api/units" -> {
                me()
                array(list("units").map { u -> obj("id" to u["id"], "name" to u["name"], "unitOrder" to u["unitOrder"]) })
            }
            "/api/chapters" -> {
                me()
                array(unitChapters())
            }
            "/api/chapters/learned" -> {
                val learned = me().getAsJsonArray("learned").map { it.asInt }
                array(unitChapters().filter { it.int("id") in learned }.map { obj("chapterId" to it["id"]) })
            }
            "/api/progress" -> {
                val learned = me().getAsJsonArray("learned")
                val id = int("chapterId")
                if (list("units").none { u -> u.getAsJsonArray("chapters").any { it.asJsonObject.int("id") == id } }) {
                    throw Refused(10007, "章节不存在")
                }
                if (learned.none { it.asInt == id }) learned.add(id)
                obj("chapterId" to id)
            }
            "/api/certificates" -> {
                val s = me()
                val mine = list("certificates").filter { it.int("studentId") == s.int("id") }
                // 没有证书时不给 data
                if (mine.isEmpty()) null else array(mine.map {
                    it.deepCopy().apply {
                        addProperty("templateUrl", baseUrl + "files/template.png")
                        addProperty("studentName", s.str("name"))
                    }
                })
            }
            "/api/certificate/update" -> {
                val s = me()
                val c = list("certificates").firstOrNull { it.int("id") == int("id") && it.int("studentId") == s.int("id") }
                    ?: throw Refused(10008, "证书不存在")
                c.addProperty("flag", 1)
                JsonPrimitive(true)
            }
            "/api/feedback" -> {
                val s = me()
                if (p["content"].isNullOrBlank()) throw Refused(10000, "参数错误")
                data.getAsJsonArray("feedbacks").add(obj("userId" to s.int("id"), "content" to p["content"], "phone" to p["phone"]))
                JsonPrimitive(true)
            }
            "/api/password/change" -> {
                val s = me()
                if (p["oldPassword"] != s.str("password")) throw Refused(10009, "原密码错误")
                if (p["newPassword"].isNullOrEmpty()) throw Refused(10000, "参数错误")
                s.addProperty("password", p["newPassword"])
                JsonPrimitive(true)
            }
            "/api/account/cancel" -> {
                val s = me()
                if (p["account"] != s.str("userName") || p["password"] != s.str("password")) throw Refused(10010, "账号或密码错误")
                s.addProperty("cancelled", p["reason"].orEmpty())
                tokens.values.removeAll { it == s.int("id") }
                JsonPrimitive(true)
            }
            "/api/h5/latest" -> obj("appVersion" to data["h5Version"], "fileMd5" to md5(zip), "url" to baseUrl + "files/ide.zip")
            else -> throw NoRoute
        }
    }

    private fun profile(s: JsonObject): JsonObject {
        val c = data.getAsJsonObject("course")
        return obj("id" to s["id"], "name" to s["name"], "sex" to s["sex"], "gradeId" to s["gradeId"], "userName" to s["userName"],
            "classId" to c["classId"], "courseId" to c["id"], "subjectId" to c["subjectId"], "courseName" to c["name"],
            "courseVersion" to s["courseVersion"], "enable" to s["enable"])
    }

    private fun list(k: String) = data.getAsJsonArray(k).map { it.asJsonObject }
    private fun JsonObject.int(k: String) = get(k).asInt
    private fun JsonObject.str(k: String) = get(k).asString
    private fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { add(it.first, gson.toJsonTree(it.second)) } }
    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    // IDE 资源包: 解压后是 res/ide/index.html (和 res/h5/index.html)
    private fun ideZip(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for (dir in listOf("ide", "h5")) {
                z.putNextEntry(ZipEntry("$dir/index.html"))
                z.write("<html><body><h1>$dir ${data["h5Version"].asString}</h1></body></html>".toByteArray())
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    // 证书模板图 1000x700, 二维码画在 620,520
    private fun templatePng(): ByteArray {
        System.setProperty("java.awt.headless", "true")
        val img = BufferedImage(1000, 700, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(0xFFF6E0)
        g.fillRect(0, 0, 1000, 700)
        g.color = Color(0xC8102E)
        for (i in 20..31) g.drawRect(i, i, 999 - 2 * i, 699 - 2 * i)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    companion object {
        /** 在 127.0.0.1 上启动, port 0 取空闲端口 */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0) = StubServer(port)

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toInt() ?: 8090)
            println("stand-in server: ${server.baseUrl}")
        }
    }
}
