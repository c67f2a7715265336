/*
 * Rewrites outgoing OkHttp requests whose encoded path contains any of a fixed set of keywords.
 * The path gets the gameBiz value from InfoModuleHandler added in front of it. When BaseInfo's
 * domain is non-empty and the host is exactly one of two known hosts, that host is also replaced
 * with a domain-prefixed host. Any other request is passed on unchanged.
 */
package com.torvinor.framework.http

import android.text.TextUtils

import com.torvinor.framework.module.info.InfoModuleHandler
import com.torvinor.framework.utils.ComboLog
import okhttp3.Interceptor
import okhttp3.Response
import com.torvinor.support.base.BaseInfo

class ChangeUrlInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        val requestUrl = request.url()
        val path = requestUrl.encodedPath()
        ComboLog.d("changeUrlInterceptor:$path")
        // These are substring matches anywhere in the path, not whole segments, so
        // "/v1/guardian/x" also matches because it contains "guard".
        if (!TextUtils.isEmpty(path) && (path.contains("guest") || path.contains("shield") ||
                path.contains("launcher") || path.contains("granter") || path.contains("panda") ||
                    path.contains("guard") || path.contains("postman") || path.contains("shopwindow") ||
                        path.contains("luckycat") || path.contains("tally") || path.contains("cashier")||
                            path.contains("agreement"))) {
            // For example, gameBiz "abc" and path "/guest/login" give "/abc/guest/login". The path
            // starts with "/", so no extra slash is needed between the two parts.
            val newPath = "/${InfoModuleHandler.instance.gameBiz}${path}"

            // The original host is kept unless a domain is set and the host equals one of the two
            // hosts checked below.
            var host = requestUrl.host()

            if (!TextUtils.isEmpty(BaseInfo.instance.domain)) {
                //改为与域名匹配的一级域名
                if (TextUtils.equals(requestUrl.host(), "api-sdk.studio.example")) {
                    host = "${BaseInfo.instance.domain}-sdk.studio.example"
                }else if(TextUtils.equals(requestUrl.host(), "api-sdk-os.studio.example")){
                    host = "${BaseInfo.instance.domain}-sdk-os.studio.example"
                }
            }
            // Only the host and the encoded path are replaced. Scheme, port and query are copied
            // from the original URL by HttpUrl's builder.
            val newRequest = builder.url(requestUrl.newBuilder().host(host).encodedPath(newPath).build()).build()
            return chain.proceed(newRequest)
        }else{
            return chain.proceed(request)
        }
    }
}
