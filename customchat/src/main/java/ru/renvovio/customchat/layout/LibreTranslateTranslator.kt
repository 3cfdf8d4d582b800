/*
 * Sends text to a LibreTranslate-compatible HTTP endpoint and maps the outcome to a
 * TranslationResult. translate checks the text and endpoint up front, builds a JSON POST, hands it
 * to HttpFetcher, and turns transport errors, HTTP statuses and the parsed body into results.
 * parseResponse takes the body as a string and returns a result without any network access.
 * Endpoint validation in parseEndpoint is shared by each request and by the static
 * isEndpointConfigured.
 */
package ru.renvovio.customchat.layout

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeoutException

import kotlin.math.max

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * timeoutSeconds bounds each request; debug only controls warning logs, which name the failure
 * class or status and no text.
 */
class LibreTranslateTranslator(endpoint: String?, apiKey: String?, private val timeoutSeconds: Int, private val debug: Boolean) :
    Translator {
    /**
     * A null endpoint or key is stored as an empty string, which parseEndpoint and
     * buildRequestBody treat as absent.
     */
    private val endpoint: String = endpoint ?: ""
    private val apiKey: String = apiKey ?: ""

    override fun translate(text: String, sourceLanguage: String?, targetLanguage: String?): CompletableFuture<TranslationResult> {
        // Blank text returns an empty result at once with no request.
        if (text.isBlank()) {
            return CompletableFuture.completedFuture(TranslationResult.emptyResult())
        }

        // Re-parsed on every call, so an invalid endpoint gives endpointMissing without a request.
        val uri: URI? = this.endpointUri
        if (uri == null) {
            return CompletableFuture.completedFuture(TranslationResult.endpointMissing())
        }

        // Timeout is at least 1 second; a configured 0 or negative value becomes 1.
        val timeout: Duration = Duration.ofSeconds(max(this.timeoutSeconds.toLong(), 1L))

        val request: HttpRequest?
        try {
            request = HttpRequest.newBuilder(uri)
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(this.buildRequestBody(text, sourceLanguage, targetLanguage)))
                .build()
        } catch (exception: IllegalArgumentException) {
            if (this.debug) {
                LOGGER.warn("Invalid Custom Chat LibreTranslate-compatible endpoint")
            }
            // An endpoint that passes parseEndpoint but is rejected by the request builder is
            // reported the same way as a missing one.
            return CompletableFuture.completedFuture(TranslationResult.endpointMissing())
        }

        // Responses are capped at MAX_RESPONSE_BYTES (512 KiB).
        return HttpFetcher.fetchAsync(HTTP_CLIENT, request, timeout, MAX_RESPONSE_BYTES)
            .handle { response: HttpFetcher.HttpResult?, error: Throwable? ->
                if (error != null) {
                    // Async failures may arrive wrapped, so the cause is unwrapped for a timeout to be
                    // recognised: the request's own timeout (HttpTimeoutException) fires first.
                    val cause: Throwable = this.unwrapException(error)
                    if (this.debug) {
                        LOGGER.warn("Custom Chat LibreTranslate-compatible request failed: {}", cause.javaClass.simpleName)
                    }
                    return@handle if (cause is TimeoutException || cause is HttpTimeoutException) TranslationResult.timeout() else TranslationResult.serviceUnavailable()
                }

                val body: String = response!!.body ?: ""
                // Any status outside 200 to 299 fails; 429, or a body naming a quota or rate
                // limit, is reported as rate limited.
                if (response.statusCode !in 200..299) {
                    if (this.debug) {
                        LOGGER.warn("Custom Chat LibreTranslate-compatible provider returned HTTP {}", response.statusCode)
                    }
                    return@handle if (this.isQuotaError(response.statusCode, body)) TranslationResult.rateLimited() else TranslationResult.serviceUnavailable()
                }

                this.parseResponse(body, text, sourceLanguage, targetLanguage)
            }
    }

    /**
     * Example body: {"q":"hi","source":"auto","target":"ru","format":"text"}; blank languages
     * become "auto" and "ru", and api_key is added only when set.
     */
    private fun buildRequestBody(text: String, sourceLanguage: String?, targetLanguage: String?): String {
        val json: JsonObject = JsonObject()
        json.addProperty("q", text)
        json.addProperty("source", if (sourceLanguage.isNullOrBlank()) "auto" else sourceLanguage)
        json.addProperty("target", if (targetLanguage.isNullOrBlank()) "ru" else targetLanguage)
        json.addProperty("format", "text")
        if (!this.apiKey.isBlank()) {
            json.addProperty("api_key", this.apiKey)
        }
        return json.toString()
    }

    internal fun parseResponse(body: String, originalText: String?, sourceLanguage: String?, targetLanguage: String?): TranslationResult {
        try {
            val element: JsonElement = JsonParser.parseString(body)
            if (!element.isJsonObject) {
                return TranslationResult.invalidResponse()
            }

            val json: JsonObject = element.asJsonObject
            // A non-blank "error" field fails even on a 2xx reply; passing 200 means only the
            // message words can make it a rate limit.
            val error: String = this.readString(json.get("error"))
            if (!error.isBlank()) {
                return if (this.isQuotaError(200, error)) TranslationResult.rateLimited() else TranslationResult.serviceUnavailable()
            }

            // Trimming removes spaces and control characters at both ends; a blank remainder is an
            // empty result.
            val translated: String = this.readString(json.get("translatedText")).trim { it <= ' ' }
            if (translated.isBlank()) {
                return TranslationResult.emptyResult()
            }
            // A translation ChatText judges the same as the original is reported as unchanged
            // rather than as text.
            if (ChatText.isSameMessage(originalText, translated, sourceLanguage, targetLanguage)) {
                return TranslationResult.unchangedResult()
            }
            return TranslationResult.ofText(translated)
        } catch (exception: Exception) {
            if (this.debug) {
                LOGGER.warn("Failed to parse LibreTranslate-compatible response: {}", exception.javaClass.simpleName)
            }
            return TranslationResult.invalidResponse()
        }
    }

    /**
     * A missing, null or non-primitive value reads as an empty string.
     */
    private fun readString(element: JsonElement?): String {
        if (element == null || !element.isJsonPrimitive) {
            return ""
        }
        try {
            return element.asString
        } catch (exception: Exception) {
            return ""
        }
    }

    private val endpointUri: URI?
        get() = parseEndpoint(this.endpoint)

    private fun isQuotaError(statusCode: Int, message: String?): Boolean {
        // Case-insensitive substring match, so "Rate Limit exceeded" counts as a quota error.
        val lowerMessage: String = (message ?: "").lowercase(Locale.ROOT)
        return statusCode == 429 ||
            lowerMessage.contains("quota") ||
            lowerMessage.contains("rate limit") ||
            lowerMessage.contains("rate-limit") ||
            lowerMessage.contains("too many requests") ||
            lowerMessage.contains("limit reached")
    }

    private fun unwrapException(throwable: Throwable): Throwable {
        var cause: Throwable = throwable
        // Peels CompletionException and ExecutionException layers until one has no cause.
        while ((cause is CompletionException || cause is ExecutionException) && cause.cause != null) {
            cause = cause.cause!!
        }
        return cause
    }

    companion object {
        private val LOGGER: Logger = LoggerFactory.getLogger("Custom Chat")
        /**
         * One client is shared by every instance; its 8-second connect timeout is separate from
         * the per-request timeout.
         */
        private val HTTP_CLIENT: HttpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build()
        private const val MAX_RESPONSE_BYTES: Int = 512 * 1024

        @JvmStatic
        fun isEndpointConfigured(endpoint: String?): Boolean {
            return parseEndpoint(endpoint) != null
        }

        private fun parseEndpoint(endpoint: String?): URI? {
            if (endpoint.isNullOrBlank()) {
                return null
            }

            try {
                val uri: URI = URI.create(endpoint.trim { it <= ' ' })
                val scheme: String? = uri.scheme
                val port: Int = uri.port
                if (scheme == null ||
                    (!scheme.equals("http", ignoreCase = true) && !scheme.equals("https", ignoreCase = true)) ||
                    uri.host == null ||
                    uri.host.isBlank() ||
                    uri.userInfo != null ||
                    uri.fragment != null ||
                    port == 0 ||
                    port > 65535
                ) {
                    return null
                }
                return uri
            } catch (exception: Exception) {
                return null
            }
        }
    }
}
