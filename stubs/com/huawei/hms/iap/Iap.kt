// Stand-in of HMS In-App Purchases (Iap, IapClient, IapApiException and the checkout screen), written from the
// callers only. Billing answers unpaid: the checkout screen comes back cancelled (60000) unless a test calls
// IapClient.setPaid(true). Order and purchase data are signed with the key HuaweiMobileServicesUtil holds.
package com.huawei.hms.iap

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.huawei.hmf.tasks.Task
import com.huawei.hms.api.HuaweiMobileServicesUtil
import com.huawei.hms.common.ApiException
import com.huawei.hms.iap.entity.*
import com.huawei.hms.support.api.client.Status
import com.huawei.hms.support.hwid.HuaweiIdAuthManager
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams
import org.json.JSONObject
import java.util.UUID

object Iap {
    @JvmStatic
    fun getIapClient(activity: Activity): IapClient = IapClient(activity)
}

class IapApiException(status: Status) : ApiException(status)

class IapClient internal constructor(private val activity: Activity) {

    /** Ready once a HUAWEI ID is signed in; otherwise 60050 with the sign-in screen as resolution. */
    fun isEnvReady(): Task<IsEnvReadyResult> {
        if (HuaweiIdAuthManager.signedIn != null) return Task.ofResult(IsEnvReadyResult())
        val signIn = HuaweiIdAuthManager.getService(activity, HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM_GAME).signInIntent
        return Task.ofError(IapApiException(Status(60050, "HUAWEI ID not signed in", signIn)))
    }

    /** Signs the order and hands back the checkout screen; 60051 while the product is owned and not consumed. */
    fun createPurchaseIntentWithPrice(req: PurchaseIntentWithPriceReq): Task<PurchaseIntentResult> {
        if (owned.keys.any { JSONObject(it).optString("productId") == req.productId }) {
            return Task.ofError(IapApiException(Status(60051, "product ${req.productId} already owned")))
        }
        val order = JSONObject().put("payOrderId", UUID.randomUUID().toString()).put("productId", req.productId)
            .put("productName", req.productName).put("price", req.amount).put("currency", req.currency)
            .put("priceType", req.priceType).put("developerPayload", req.developerPayload).toString()
        val signature = try {
            HuaweiMobileServicesUtil.sign(order)
        } catch (e: Exception) {
            return Task.ofError(IapApiException(Status(-1, "cannot sign the order: ${e.message}")))
        }
        pending = order
        val checkout = Intent(activity, CheckoutActivity::class.java)
            .putExtra("product", "${req.productName} ${req.amount} ${req.currency}")
        return Task.ofResult(PurchaseIntentResult(Status(0, "success", checkout), order, signature))
    }

    /** The checkout screen's answer for the last order: paid (0, now a signed, owned purchase) or cancelled (60000). */
    fun parsePurchaseResultInfoFromIntent(data: Intent?): PurchaseResultInfo {
        val order = pending
        pending = null
        if (data?.getIntExtra("returnCode", 60000) != 0 || order == null) return PurchaseResultInfo(60000, null, null)
        val purchase = JSONObject(order).put("purchaseToken", UUID.randomUUID().toString())
            .put("purchaseTime", System.currentTimeMillis()).toString()
        val signature = HuaweiMobileServicesUtil.sign(purchase)
        owned[purchase] = signature
        return PurchaseResultInfo(0, purchase, signature)
    }

    fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq): Task<ConsumeOwnedPurchaseResult> {
        val purchase = owned.keys.firstOrNull { JSONObject(it).optString("purchaseToken") == req.purchaseToken }
            ?: return Task.ofError(IapApiException(Status(1, "no owned purchase with token ${req.purchaseToken}")))
        owned.remove(purchase)
        return Task.ofResult(ConsumeOwnedPurchaseResult(purchase))
    }

    fun obtainOwnedPurchases(req: OwnedPurchasesReq): Task<OwnedPurchasesResult> {
        val list = owned.entries.filter { JSONObject(it.key).optInt("priceType") == req.priceType }
        return Task.ofResult(OwnedPurchasesResult(list.map { it.key }, list.map { it.value }))
    }

    companion object {
        /** Whether the checkout screen takes the payment; false (cancel) unless a test sets it. */
        @JvmStatic
        var paid = false
        private var pending: String? = null
        /** Owned purchases not yet consumed: purchase data to its signature. */
        private val owned = LinkedHashMap<String, String>()
    }
}

/** The checkout screen: answers at once, paid ("returnCode" 0) only when IapClient.paid is set, else cancelled. */
class CheckoutActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("product")
        val paid = IapClient.paid
        setResult(if (paid) RESULT_OK else RESULT_CANCELED, Intent().putExtra("returnCode", if (paid) 0 else 60000))
        finish()
    }
}
