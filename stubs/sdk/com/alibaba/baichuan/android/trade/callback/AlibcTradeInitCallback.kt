// Stand-in for Alibaba's closed Baichuan trade SDK (no registry serves it): see AlibcTradeSDK.
package com.alibaba.baichuan.android.trade.callback

interface AlibcTradeInitCallback {
    fun onSuccess()
    fun onFailure(code: Int, msg: String?)
}
