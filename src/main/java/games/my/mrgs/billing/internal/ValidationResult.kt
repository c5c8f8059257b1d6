/*
 * Wraps a purchase-validation JSON response and derives purchase fields from it. Each getter reads
 * a top-level key first, then falls back to the nested "response" object or its "products" array.
 * Values are recomputed from the JSON on every access. isCache marks results rebuilt from a stored
 * PendingPurchase.
 */
package games.my.mrgs.billing.internal

import org.json.JSONObject

class ValidationResult {

    val originalJson: JSONObject

    /**
     * True when built through the PendingPurchase constructor, or when the caller passes true
     * explicitly.
     */
    val isCache: Boolean
    /**
     * Without a top-level amount, the product amounts are summed, and missing ones count as 0. For
     * example, products with 1.5 and 2.0 give 3.5, and no products give 0.0.
     */
    val paymentAmount: Double
        get() {
            return when {
                originalJson.has("paymentAmount") -> originalJson.optDouble("paymentAmount", 0.0)
                else -> parseProducts().sumOf { it.optDouble("paymentAmount", 0.0) }
            }
        }
    val transactionId: String
        get() {
            return when {
                originalJson.has("transactionId") -> originalJson.optString("transactionId", "")
                else -> originalJson.optJSONObject("response")?.optString("transactionId", "") ?: ""
            }
        }
    val sq: String
        get() {
            return when {
                originalJson.has("sq") -> originalJson.optString("sq", "")
                else -> productIds.firstOrNull() ?: ""
            }
        }
    val isInIntroOfferPeriod: Boolean
        get() {
            return if (originalJson.has("isInIntroOfferPeriod")) {
                originalJson.optBoolean("isInIntroOfferPeriod")
            } else {
                originalJson.optJSONObject("response")?.optBoolean("isInIntroOfferPeriod") ?: false
            }
        }
    val isSuccessful : Boolean
        get() {
            // Only the presence of the keys matters, so an "error" key holding an empty string
            // still makes the result unsuccessful.
            return !originalJson.has("error") && !originalJson.has("errorText")
        }
    val isTrialPeriod:Boolean
        get() {
            return if (originalJson.has("isTrialPeriod")) {
                originalJson.optBoolean("isTrialPeriod")
            } else {
               originalJson.optJSONObject("response")?.optBoolean("isTrialPeriod")?:false
            }
        }
    val error: String
        get() {
            // "error" takes precedence over "errorText" when both are present.
            return if (originalJson.has("error")) {
                originalJson.optString("error")
            } else if (originalJson.has("errorText")) {
                originalJson.optString("errorText")
            } else {
                ""
            }
        }
    val isTestPurchase: Boolean
        get() {
            return if (originalJson.has("isTestPurchase")) {
                // The top-level flag is read as an int and must equal 1, whereas the nested flag
                // is read as a boolean.
                originalJson.optInt("isTestPurchase", 0) == 1
            } else{
                originalJson.optJSONObject("response")?.optBoolean("isTestPurchase") == true
            }
        }

    val productIds: List<String>
        get() {
            // A top-level "sq" gives a list with exactly one entry.
            return if (originalJson.has("sq")) {
                listOf(originalJson.optString("sq", ""))
            } else {
                // A product without "productId" contributes an empty string.
                parseProducts().map { it.optString("productId") }
            }
        }

    @JvmOverloads
    constructor(originalJson: JSONObject, isCache: Boolean = false) {
        this.originalJson = originalJson
        this.isCache = isCache
    }

    /**
     * Reuses the validation JSON stored with a pending purchase and flags it as cached.
     */
    constructor(record: PendingPurchase) : this(record.validationResult, true)

    private fun parseProducts(): List<JSONObject> {
        return buildList {
            originalJson.optJSONObject("response")?.optJSONArray("products")?.let { array ->
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped. A missing "response" or
                    // "products" yields an empty list.
                    array.optJSONObject(i)?.let { add(it) }
                }
            }
        }
    }

    override fun toString(): String {
        return "ValidationResult(originalJson=$originalJson, isCache=$isCache)"
    }
}
