/*
 * Resolves a product link into a GoodInfoEntity over the network, keeps an accepted result and has
 * the presenter update the view, hide loading or show a toast; url holds the last link sent.
 */
package com.draralio.ace.buildVideo.commodity

import com.draralio.ace.base.BaseModel
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.utils.NetPath
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.rest.CommonRest

class AddCommodityModel(private val presenter: AddCommodityPresenter) :BaseModel() {
    /**
     * Format string with one %s slot for the price value.
     */
    val nowPriceText:String = "价格： ¥ %s"
    //自转获取商品信息
    var goodInfoEntity: GoodInfoEntity? = null

    var url = ""

    var draftInfo = DraftInfo()

    //描述 获得商品详细内容数据
    fun getCommodityInfo(url: String) {
        //描述 防止连续两次输入相同的url地址
        if (url == this.url){
            presenter.dismissLoading()
            return
        }
        // Stored before the reply arrives, so repeating the same link while the request is pending
        // also returns early.
        this.url = url
        CommonRest.instance.getData<GoodInfoEntity>(
            NetPath.PARSE_GOOD.value,
            mutableMapOf("link" to url),
            cacheAble = false,
            success = {
                //描述 防止后台没有给出转发金额数据的处理方案
                if (it.data?.originPrice.isNullOrEmpty()){
                    // Falls back to "" when transmitPrice is also null.
                    it.data?.originPrice = it.data?.transmitPrice ?:""
                }
                if (it.data?.itemID.isNullOrEmpty()){
                    presenter.dismissLoading()
                    presenter.showToast("该链接无效，请重新输入")
                    // Clearing url lets the same link be submitted again after a rejection or
                    // error.
                    this.url = ""
                }else{
                    goodInfoEntity = it
                    presenter.updateGoodInfo(it)
                    presenter.dismissLoading()
                }
            },
            error = {
                presenter.dismissLoading()
                this.url = ""
                presenter.showToast(it)
            })
    }
}
