/*
 * Holds a purchase awaiting completion together with its validation result. It round-trips through
 * toJson and the JSON constructor using the same four keys. Identity rests only on transaction id
 * and user, so equality and hashing ignore the timestamp and the validation result.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import org.json.JSONException
import org.json.JSONObject

class PendingPurchase @JvmOverloads constructor(
    val transactionId: String,
    val userId: String,
    val validationResult: JSONObject,
    val timestamp: Long = MRGS.timeUnix().toLong()
) {
    /**
     * Throws if any of the four keys is missing or has the wrong type.
     */
    @Throws(JSONException::class)
    constructor(jsonObject: JSONObject) : this(
        jsonObject.getString("transactionId"),
        jsonObject.getString("userId"),
        jsonObject.getJSONObject("validationResult"),
        jsonObject.getLong("timestamp")
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        // Requires an exact class match, so subclasses never compare equal.
        if (other == null || PendingPurchase::class.java != other.javaClass) {
            return false
        }
        val that = other as PendingPurchase
        return transactionId == that.transactionId && userId == that.userId
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("transactionId", transactionId)
        jsonObject.put("userId", userId)
        jsonObject.put("timestamp", timestamp)
        jsonObject.put("validationResult", validationResult)
        return jsonObject
    }

    override fun hashCode(): Int {
        return transactionId.hashCode() * 31 + userId.hashCode()
    }
}
