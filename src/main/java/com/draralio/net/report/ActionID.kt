package com.draralio.net.report

/**
 * Names the user actions that can be reported. Each constant carries its string code in value,
 * separate from the constant name. Renaming a constant therefore leaves the code unchanged, while
 * editing the string changes it. Most codes are lowercase words run together. The two push codes
 * use underscores, and ENTER_CHALLENGE's code differs from its constant name. Add a new action as
 * a constant plus its code.
 */
enum class ActionID(val value: String) {
    /**
     * 点击用户
     */
    CLICK_USER("clickuser"),
    /**
     * 点赞
     */
    CLICK_LIKE("clicklike"),
    /**
     * 点击评论
     */
    CLICK_COMM("clickcomm"),
    /**
     * 点击分享
     */
    CLICK_SHARE("clickshare"),
    /**
     * 点击音乐
     */
    CLICK_MUSIC("clickmusic"),
    /**
     * 切换Tab
     */
    TAB_CHANGE("tabchange"),
    /**
     * 点击上传
     */
    CLICK_UPLOAD("clickupload"),
    /**
     * 点击拍摄页风格
     */
    CLICK_STYLE("clickstyle"),
    /**
     * 点击音乐页-喜欢
     */
    LIKE_AUDIO("likeaudio"),
    /**
     * 列表展示
     */
    LIST_VIDEO("listvideo"),
    /**
     * 点击热点
     */
    CLICK_HOT("clickhot"),
    /**
     * 点击本地添加
     */
    CLICK_LOCAL("clicklocal"),
    /**
     * 点击我的收藏
     */
    CLICK_MY_COLLECT("clickmycollect"),
    /**
     * 草稿箱点击取消发布
     */
    CLICK_CANCEL("clickcancel"),
    /**
     * 推送进入
     */
    PUSH_RECEIVE("push_receive"),
    /**
     * 推送触发
     */
    PUSH_CLICK("push_click"),
    /**
     * 点击“进入活动”的点击量
     */
    ENTER_CHALLENGE("clickenterchallenge"),
    /**
     *每次展示在上方的商品 显示，用于统计曝光
     */
    SHOW_PRODUCT("showproduct"),
    /**
     * 点商品列表中的关闭，列表被关闭
     */
    CLICK_PRODUCT_CLOSE("clickproductclose"),
    /**
     * 点击商品详情页
     */
    CLICK_PRODUCT_DETAIL("clickproductdetail"),
    /**
     * 点击商品详情页分享
     */
    CLICK_PRODUCT_SHARE("clickproductshare"),
    /**
     * 点击商品详情页购买
     */
    CLICK_PURCHASE("clickpurchase")
}
