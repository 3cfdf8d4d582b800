package ru.renvovio.logstore.json

/**
 * Reads one JSON object whose values are all scalars: strings, whole numbers, booleans and null.
 * Nested objects, arrays, fractions, exponents and trailing text are rejected with an
 * IllegalArgumentException. A repeated key keeps its last value.
 */
internal object FlatJsonObjectParser {
    fun parse(text: String): Map<String, JsonScalar> = Reader(text).readObject()

    private class Reader(private val text: String) {
        private var position = 0

        fun readObject(): Map<String, JsonScalar> {
            val values = LinkedHashMap<String, JsonScalar>()
            expect('{')
            if (peek() == '}') {
                position++
            } else {
                while (true) {
                    val key = readString()
                    expect(':')
                    values[key] = readValue()
                    when (next()) {
                        ',' -> continue
                        '}' -> break
                        else -> fail("Expected ',' or '}'")
                    }
                }
            }
            if (peek() != null) fail("Unexpected trailing text")
            return values
        }

        private fun readValue(): JsonScalar = when (peek()) {
            '"' -> JsonScalar.StringValue(readString())
            't' -> literal("true", JsonScalar.BooleanValue(true))
            'f' -> literal("false", JsonScalar.BooleanValue(false))
            'n' -> literal("null", JsonScalar.NullValue)
            '-', in '0'..'9' -> readNumber()
            else -> fail("Expected a scalar value")
        }

        private fun literal(word: String, value: JsonScalar): JsonScalar {
            if (!text.startsWith(word, position)) fail("Expected $word")
            position += word.length
            return value
        }

        private fun readNumber(): JsonScalar {
            val start = position
            if (text[position] == '-') position++
            while (position < text.length && text[position] in '0'..'9') position++
            val digits = text.substring(start, position)
            if (position < text.length && text[position] in ".eE") fail("Only whole numbers are supported")
            val number = digits.toLongOrNull() ?: fail("Bad integer '$digits'")
            return JsonScalar.NumberValue(number)
        }

        private fun readString(): String {
            expect('"')
            val result = StringBuilder()
            while (true) {
                if (position >= text.length) fail("Unterminated string")
                val char = text[position++]
                when {
                    char == '"' -> return result.toString()
                    char == '\\' -> result.append(readEscape())
                    char.code < 0x20 -> fail("Control character in string")
                    else -> result.append(char)
                }
            }
        }

        private fun readEscape(): Char {
            if (position >= text.length) fail("Unterminated escape")
            return when (val char = text[position++]) {
                '"', '\\', '/' -> char
                'b' -> '\b'
                'f' -> '\u000C'
                'n' -> '\n'
                'r' -> '\r'
                't' -> '\t'
                'u' -> {
                    if (position + 4 > text.length) fail("Short unicode escape")
                    val code = text.substring(position, position + 4).toIntOrNull(16) ?: fail("Bad unicode escape")
                    position += 4
                    code.toChar()
                }
                else -> fail("Bad escape '\\$char'")
            }
        }

        private fun expect(char: Char) {
            if (next() != char) fail("Expected '$char'")
        }

        private fun next(): Char? = peek()?.also { position++ }

        private fun peek(): Char? {
            while (position < text.length && text[position].isWhitespace()) position++
            return text.getOrNull(position)
        }

        private fun fail(message: String): Nothing =
            throw IllegalArgumentException("$message at position $position.")
    }
}
