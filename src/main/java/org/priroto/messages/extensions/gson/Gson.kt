/*
 * A shared Gson instance and lenient accessors for loosely typed JSON. Each accessor returns null
 * instead of throwing when a member is missing or has another type, so parsing code can chain them
 * with ?. and defaults.
 */
package org.priroto.messages.extensions.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/**
 * The member [key] when it is a JSON object, else null.
 */
fun JsonObject.optJsonObject(key: String): JsonObject? = get(key)?.optJsonObject

/**
 * The member [key] when it is a JSON array, else null.
 */
fun JsonObject.optJsonArray(key: String): JsonArray? = get(key)?.optJsonArray

/**
 * The type is checked first because Gson's as-accessors throw on the wrong type.
 */
val JsonElement.optJsonObject: JsonObject?
    get() = if (isJsonObject) asJsonObject else null

val JsonElement.optJsonArray: JsonArray?
    get() = if (isJsonArray) asJsonArray else null

/**
 * A string, or a number as written (12 gives "12"); null for booleans, null, objects and arrays.
 */
val JsonElement.optString: String?
    get() = (this as? JsonPrimitive)
        ?.takeIf { it.isString || it.isNumber }
        ?.asString

/**
 * A JSON number as Long (a fraction is cut off); null for anything else, numeric strings included.
 */
val JsonElement.optLong: Long?
    get() = (this as? JsonPrimitive)
        ?.takeIf { it.isNumber }
        ?.let { runCatching { it.asLong }.getOrNull() }

/**
 * A JSON boolean, or the string "true"/"false" in any case; null for anything else.
 */
val JsonElement.optBoolean: Boolean?
    get() {
        // Anything that is not a primitive, such as an object, an array or JSON null, gives null.
        val primitive = this as? JsonPrimitive ?: return null
        return when {
            primitive.isBoolean -> primitive.asBoolean
            // Strings are trimmed and lowercased first, so " TRUE " reads as true, while "yes" or
            // "1" give null.
            primitive.isString -> when (primitive.asString.trim().lowercase()) {
                "true" -> true
                "false" -> false
                else -> null
            }
            else -> null
        }
    }
