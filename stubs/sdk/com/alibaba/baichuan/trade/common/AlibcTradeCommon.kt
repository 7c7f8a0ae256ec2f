// Stand-in for Alibaba's closed Baichuan trade SDK (no registry serves it): turnOnDebug does nothing here.
package com.alibaba.baichuan.trade.common

object AlibcTradeCommon {
    @JvmStatic
    fun turnOnDebug() = Unit
}
