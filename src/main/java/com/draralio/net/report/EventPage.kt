package com.draralio.net.report

/**
 * Names the screens on which reported events happen. Each constant carries its string code in
 * value, separate from the constant name, so renaming a constant leaves its code unchanged while
 * editing the string changes it. Most codes are lowercase words run together and end in page.
 * Exceptions are kept as written: SHARE_PAGE uses sharePage, VIDEO_PUSH uses pushpage, and
 * HOME_TAB_PAGE_PLAY_PAGE joins the HOME_PAGE and PLAY_PAGE codes with a slash. Several constant
 * names differ from their codes, for example DISCOVER_PAGE maps to findtabpage and MINE_LIKE_PAGE
 * to personalpraisepage. Look up the code by value, not by the constant name.
 */
enum class EventPage(val value: String) {

    /**
     * 同款主题页
     */
    SAME_STYLE("samemusicpage"),
    /**
     * 关注页
     */
    FOLLOW_PAGE("followtabpage"),
    /**
     * 发现页
     */
    DISCOVER_PAGE("findtabpage"),
    /**
     * 首页挑战列表
     */
    HOME_CHALLENGE("homechallengepage"),
    /**
     * 搜索页
     */
    SEARCH_PAGE("searchpage"),
    /**
     * 消息页
     */
    MESSAGE_PAGE("messagetabpage"),
    /**
     * 我的页
     */
    MINE_PAGE("personaltabpage"),
    /**
     * 我的作品页
     */
    MINE_WORK_PAGE("personalworkspage"),
    /**
     * 我的喜欢页
     */
    MINE_LIKE_PAGE("personalpraisepage"),
    /**
     * 转发页
     */
    SHARE_PAGE("sharePage"),
    /**
     * 网页
     */
    WEB_PAGE("webpage"),
    /**
     * 其他人的个人主页
     */
    OTHER_PAGE("otherpersonalpage"),
    /**
     * 其他人的作品页面
     */
    OTHER_WORK_PAGE("otherpersonalworkspage"),
    /**
     * 其他人的喜欢页面
     */
    OTHER_LIKE_PAGE("otherpersonalpraisepage"),
    /**
     * 播放页_视频列表
     */
    VIDEO_LIST_PAGE("videolistpage"),
    /**
     * 推送视频页面
     */
    VIDEO_PUSH("pushpage"),
    /**
     * 首页Tab
     */
    HOME_PAGE("hometabpage"),
    /**
     * 拍摄页
     */
    RECORD_PAGE("shotpage"),
    /**
     * 编辑页
     */
    EDIT_VIDEO_PAGE("editpage"),
    /**
     * 相册编辑页
     */
    ALBUM_EDIT_PAGE("albumpage"),
    /**
     * 发布页
     */
    RELEASE_VIDEO_PAGE("publishpage"),
    /**
     * 草稿箱页面
     */
    DRAFT_VIDEO_PAGE("draftlistpage"),
    /**
     * 选音乐
     */
    SELECT_MUSIC_PAGE("musichomepage"),
    /**
     * 音乐更换页面
     */
    CHANGE_MUSIC_PAGE("changemusicpage"),
    /**
     * 挑战拍摄页
     */
    CHALLENGE_VIDEO_PAGE("challengepage"),
    /**
     * 光影实验室
     */
    LAB_VIDEO_PAGE("laboratorypage"),
    /**
     * 全部曲风音乐列表
     */
    MUSIC_LIST_PAGE("musicstylepage"),
    /**
     * 赞消息页
     */
    MESSAGE_LIKE("likemessagepage"),
    /**
     * @消息页
     */
    MESSAGE_CALL("atmessagepage"),
    /**
     * 评论消息
     */
    MESSAGE_COMMENT("commentmessagepage"),

    /**
     * 首页-播放页
     */
    HOME_TAB_PAGE_PLAY_PAGE("hometabpage/playpage"),
    /**
     * 播放页
     */
    PLAY_PAGE("playpage"),
    /**
     * POI详情页
     */
    POI_DETAIL_PAGE("poidetailpage")
}
