// Stand-in for Alibaba's closed Baichuan trade SDK (no registry serves it): keeps the debug flag.
package com.alibaba.baichuan.trade.biz

object AlibcTradeBiz {
    var debug = false
        private set

    @JvmStatic
    fun turnOnDebug() {
        debug = true
    }
}
