// Stand-in for the language model, which can't be had here: a small HTTP server on this machine
// that answers OpenAI-style chat completions (POST {base}/chat/completions). Its answer is composed
// from the prompt it gets: the topic, key points, language and chapter count that the prompt names.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress

object LanguageModelServer {
    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.createContext("/") { exchange ->
            val request = Gson().fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java)
            val prompt = request.getAsJsonArray("messages").last().asJsonObject.get("content").asString
            val response = mapOf("choices" to listOf(mapOf("message" to mapOf("role" to "assistant", "content" to compose(prompt)))))
            val body = Gson().toJson(response).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    private fun part(prompt: String, vararg starts: String): String? = starts.firstNotNullOfOrNull { start ->
        Regex(Regex.escape(start) + "\\s*(.*?)\\s*(&|$)", RegexOption.DOT_MATCHES_ALL).find(prompt)?.groupValues?.get(1)
    }?.takeIf { it.isNotBlank() }

    fun compose(prompt: String): String {
        val topic = part(prompt, "writing on", "story on", "outline on") ?: prompt.take(60)
        val keyPoints = part(prompt, "key points are", "key points")
        val language = part(prompt, "keep the language") ?: "English"
        val chapters = part(prompt, "chapters are")?.toIntOrNull() ?: 1
        return buildString {
            append("# $topic\n\n")
            append("Written in $language.\n")
            for (chapter in 1..chapters) {
                append("\n## Part $chapter of $topic\n")
                append("This part of $topic")
                if (keyPoints != null) append(" covers $keyPoints")
                append(".\n")
            }
        }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start(args.firstOrNull()?.toInt() ?: 8765)
    }
}
