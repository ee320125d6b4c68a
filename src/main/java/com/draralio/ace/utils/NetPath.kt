package com.draralio.ace.utils

/**
 * 接口路径
 */
enum class NetPath(val value: String) {

    /*
    审核质控上报
    */
    REPORT_CHALLENGE_OPTION("user/challenge/option"),

    /**
     * 检查审核详细情况
     */
    GET_CHALLENGE_OPTION("user/challenge/check"),

    /**
     * 首页热门
     */
    FEED_VIDEO_HOT("feed/video/hotest/v3"),

    /**
     * 获取下载地址
     */
    DOWNLOAD_URL("video/download"),

    /**
     * 想法个数
     */
    THINK_IDEAS("idea/info/count"),

    /**
     * 发现页想法
     */
    DISCOVER_THINK("idea/info/finder"),

    /**
     * 想法视频列表
     */
    THINK_VIDEO_LIST("idea/videolist"),

    /**
     * 想法类型列表
     */
    THINK_TYPE_LIST("idea/list"),

    /**
     * 想法点击提交
     */
    THINK_CLICK("idea/click"),

    /**
     * 搜索热词
     */
    SEARCH_HOT_WORD("search/hotest/words"),

    /**
     * 搜索联想词
     */
    SEARCH_SUGGEST_WORD("search/suggest/words"),

    /**
     * 获取热门话题列表
     */
    CHALLENGE_HOT_LIST("challenge/hotest/list"),

    /**
     * 获取单一挑战的视频列表
     */
    CHALLENGE_VIDEO_LIST("challenge/videolist/v2"),

    /*
    获取热门达人
    */
    TALENT_HOT("feed/cp/hotest"),

    /*
    解析商品
    */
    PARSE_GOOD("spread/goods/prase"),

    /**
    向后端提交商品数据
     */
    SPREED_GOOD_ADD("spread/goods/add"),

    /*
    获取用户信息
     */
    USER_INFO("user/info/v1"),

    /**
     * 视频游戏存储
     */
    VIDEO_GAME_PUSH("video/effect/add"),

    /**
     * 视频游戏获取
     */
    VIDEO_GAME_GET("video/effect"),

    /**
     * 审核视频列表
     */
    AUDIT_VIDEO("user/auditlist"),

    /**
     * 话题搜索
     */
    SEARCH_CHALLENGE("challenge/search"),

    /**
     * 发现页banner
     */
    DISCOVER_BANNER("finder/banner/main"),

    /**
     * 视频不感兴趣
     */
    VIDEO_UNLIKE("video/unlike/add"),

    /**
     * 关注用户列表
     */
    FOLLOW_USER_LIST("user/other/likelist"),

    /**
     * 用户搜索
     */
    SEARCH_USER("search/user"),

    /**
     * poi点评列表
     */
    POI_DIANPING("poi/dianping"),

    /**
     * poi下相关视频
     */
    POI_VIDEO_LIST("poi/videolist"),

    /**
     * 故事列表
     */
    STORY_LIST("video/storylist"),

    /**
     * 获取勋章信息
     */
    BADGE_LIST("user/badgelist"),

    /**
     * 使用勋章
     */
    SET_BADGE("user/setbadge"),

    /**
     * 行为上报
     */
    ACTION_REPORT("user/actionreport"),

    /**
     * 新勋章查询
     */
    NEW_BADGE("user/badgenew")
}
