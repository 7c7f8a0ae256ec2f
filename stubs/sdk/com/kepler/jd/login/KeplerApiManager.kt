/*
 * Stand-in for JD's closed Kepler SDK (no registry serves it). The real SDK checks the app key with
 * JD's server and shows JD's sign-in page, neither of which can be had here: init and sign-in answer
 * on the main looper as the server would, refusing only when a test says so. Opening a page starts
 * the JD app (package com.jingdong.app.mall) when the device has it, as the SDK does.
 */
package com.kepler.jd.login

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.kepler.jd.Listener.AsyncInitListener
import com.kepler.jd.Listener.LoginListener
import com.kepler.jd.Listener.OpenAppAction
import com.kepler.jd.sdk.bean.KeplerAttachParameter

object KeplerApiManager {
    const val JD_APP_PACKAGE = "com.jingdong.app.mall"

    /** Set by tests only: the SDK's server refuses the next inits. */
    var refuseInit = false

    /** The channel that the last init sent to JD's server. */
    var channel = ""
        private set

    /** Set by tests only: sign-in fails with this code. */
    var loginFailureCode: Int? = null

    @JvmStatic
    fun asyncInitSdk(app: Application, appKey: String, appSecret: String, channel: String, listener: AsyncInitListener) {
        this.channel = channel
        val refuse = refuseInit
        Handler(Looper.getMainLooper()).post {
            if (refuse) listener.onFailure() else listener.onSuccess()
        }
    }

    @JvmStatic
    fun getWebViewService(): KeplerApiManager = this

    fun login(activity: Activity, listener: LoginListener) {
        val code = loginFailureCode
        Handler(Looper.getMainLooper()).post {
            if (code == null) listener.authSuccess() else listener.authFailed(code)
        }
    }

    fun openItemDetailsPage(sku: String, parameter: KeplerAttachParameter, activity: Activity, action: OpenAppAction, flag: Int) =
        open("sku", sku, parameter, activity, action)

    fun openJDUrlPage(url: String, parameter: KeplerAttachParameter, activity: Activity, action: OpenAppAction, flag: Int) =
        open("url", url, parameter, activity, action)

    private fun open(key: String, value: String, parameter: KeplerAttachParameter, activity: Activity, action: OpenAppAction) {
        action.onStatus(0)
        try {
            activity.packageManager.getPackageInfo(JD_APP_PACKAGE, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            action.onStatus(4)
            return
        }
        val data = Uri.Builder().scheme("openapp.jdmobile").authority("virtual").appendQueryParameter(key, value)
        parameter.pairs.forEach { (name, attached) -> data.appendQueryParameter(name, attached) }
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, data.build()).setPackage(JD_APP_PACKAGE))
            action.onStatus(1)
        } catch (e: Exception) {
            action.onStatus(3)
        }
    }
}
