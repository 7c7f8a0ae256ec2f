/*
 * Stand-in for Alibaba's closed Baichuan trade SDK (no registry serves it). The real init checks the
 * app's security image and key with Alibaba's servers, which can't be had here; this one answers
 * onSuccess() on the main looper.
 */
package com.alibaba.baichuan.android.trade

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback

object AlibcTradeSDK {
    enum class InitStrategy { BEFORE_CALL_API }

    @JvmStatic
    fun init(app: Application, callback: AlibcTradeInitCallback, strategy: InitStrategy) {
        Handler(Looper.getMainLooper()).post { callback.onSuccess() }
    }
}
