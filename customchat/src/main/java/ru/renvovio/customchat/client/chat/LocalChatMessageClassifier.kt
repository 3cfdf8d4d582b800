/*
 * Detects lines shaped like "<name> text" or "prefix » text", where the prefix is up to 96
 * characters, and strips the sender part.
 */
package ru.renvovio.customchat.client.chat

object LocalChatMessageClassifier {
    private val vanillaChatLineRegex = Regex("""^<[^>]+>\s+.+""")
    private val serverChatLineRegex = Regex("""^.{1,96}\s+»\s+.+""")

    fun isChatLike(text: String): Boolean {
        return vanillaChatLineRegex.matches(text) || serverChatLineRegex.matches(text)
    }

    fun chatBody(text: String): String {
        return if (vanillaChatLineRegex.matches(text)) {
            // Cuts at the first '>', so "<Bob> a>b" yields "a>b".
            text.substringAfter('>').trimStart()
        } else if (serverChatLineRegex.matches(text)) {
            text.substringAfter('»').trimStart()
        } else {
            text
        }
    }
}
