// Stand-in of HMS IAP's entity classes (com.huawei.hms.iap.entity), written from the callers only.
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status
import org.json.JSONException
import org.json.JSONObject

/** A purchase whose price the game sets; priceType 0 = consumable. */
class PurchaseIntentWithPriceReq {
    var priceType: Int = 0
    var productId: String? = null
    var productName: String? = null
    var amount: String? = null
    var currency: String? = null
    var developerPayload: String? = null
}

class IsEnvReadyResult

/** status.resolution is the checkout screen; paymentData is the order, signed (paymentSignature) by the service. */
class PurchaseIntentResult(val status: Status, val paymentData: String?, val paymentSignature: String?)

/** What the checkout screen came back with: 0 paid (with the signed purchase), 60000 cancelled. */
class PurchaseResultInfo(val returnCode: Int, val inAppPurchaseData: String?, val inAppDataSignature: String?)

class InAppPurchaseData @Throws(JSONException::class) constructor(json: String) {
    val purchaseToken: String = JSONObject(json).getString("purchaseToken")
}

class ConsumeOwnedPurchaseReq {
    var purchaseToken: String? = null
}

class ConsumeOwnedPurchaseResult(val consumePurchaseData: String) {
    override fun toString(): String = "ConsumeOwnedPurchaseResult{consumePurchaseData=$consumePurchaseData}"
}

class OwnedPurchasesReq {
    var priceType: Int = 0
}

/** The owned, not yet consumed purchases; inAppSignature[i] signs inAppPurchaseDataList[i]. */
class OwnedPurchasesResult(val inAppPurchaseDataList: List<String>, val inAppSignature: List<String>)
