package com.torvinor.forHuawei;

import android.util.Base64;

import com.torvinor.framework.utils.ComboLog;
import com.huawei.hms.iap.entity.PurchaseIntentWithPriceReq;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Huawei IAP helpers: the purchase request with a game-set price, and the local RSA check of the payment data.
 */
public class IAPSupport {

    /**
     * A consumable (price type 0) priced in CNY; extReserved travels as the developer payload.
     */
    public static PurchaseIntentWithPriceReq createGetBuyIntentWithPriceReq(String extReserved, String productName, String productId, String amount) {
        PurchaseIntentWithPriceReq req = new PurchaseIntentWithPriceReq();
        req.setPriceType(0);
        req.setProductId(productId);
        req.setProductName(productName);
        req.setAmount(amount);
        req.setCurrency("CNY");
        req.setDeveloperPayload(extReserved);
        return req;
    }

    /**
     * SHA256withRSA check of content (UTF-8) against sign (base64) with publicKey (base64 X.509, the v4pubkey
     * channel param). Any failure, a missing or malformed key or sign included, gives false.
     */
    public static boolean doCheck(String content, String sign, String publicKey) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            ComboLog.e("doCheck failed", e);
            return false;
        }
    }
}
