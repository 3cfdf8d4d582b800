/*
 * Sends an HTTP request asynchronously and turns the response into a status code plus a UTF-8 body
 * string, capped at a byte limit. fetchAsync chains the send, the bounded read in readLimited and
 * an overall timeout. A body that is too large or cannot be read completes the future
 * exceptionally, with an IOException as the cause.
 */
package ru.renvovio.customchat.layout;

import java.io.InputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

final class HttpFetcher {
	private HttpFetcher() {
	}

	static CompletableFuture<HttpResult> fetchAsync(HttpClient client, HttpRequest request, Duration timeout, int maxBytes) {
		// getSeconds drops the fractional part, so the deadline is the whole seconds plus one: a
		// 1500 ms timeout gives 2 s.
		return client.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream())
			.thenApplyAsync(response -> readLimited(response, maxBytes))
			.orTimeout(timeout.getSeconds() + 1L, TimeUnit.SECONDS);
	}

	// Reads at most maxBytes of the body and fails if the response is larger
	private static HttpResult readLimited(HttpResponse<InputStream> response, int maxBytes) {
		try (var body = response.body()) {
			var contentLength = response.headers().firstValueAsLong("content-length");
			if (contentLength.isPresent() && contentLength.getAsLong() > maxBytes) {
				throw new java.io.IOException("response_too_large");
			}
			// Reading one byte past the limit catches a body whose header is absent or
			// understated: exactly maxBytes bytes pass, maxBytes + 1 fails.
			byte[] bytes = body.readNBytes(maxBytes + 1);
			if (bytes.length > maxBytes) {
				throw new java.io.IOException("response_too_large");
			}
            return new HttpResult(response.statusCode(), new String(bytes, StandardCharsets.UTF_8));
        } catch (java.io.IOException exception) {
            // Wrapping lets the checked exception leave the lambda, and the future then fails with
            // the IOException as its cause.
            throw new CompletionException(exception);
        }
    }

	record HttpResult(int statusCode, String body) {
		public int getStatusCode() {
			return this.statusCode;
		}

		public String getBody() {
			return this.body;
		}
	}
}
