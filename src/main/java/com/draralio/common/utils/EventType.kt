package com.draralio.common.utils

enum class EventType {
    SHOW_PRIVACY_AGAIN,  // 显示用户协议
    JUMP_LOGIN,
    JUMP_MUSIC,         // 音乐
    MUSIC_BACK_HOME,
    MUSIC_BACK_EDIT,    // 选中音乐
    MUSIC_BACK_RECORD,  // 返回录制
    JUMP_CHALLENGE,
    JUMP_HOME_VIDEO,   // 首页
    JUMP_MINE,          // 个人中心
    JUMP_FOLLOW,        // 同城
    JUMP_HOME,          // 首页

    SHOW_COMMENT,
    SHOW_UER_VIDEO,

    CHANGE_MINE,      // 修改我
    CHANGE_FOLLOW,    // 修改同城
    CHANGE_HOME,      // 修改首页
    CHANGE_VIDEO,     // 首页视频
    CHANGE_TO_MINE,
    CHANGE_TO_MESSAGE,
    CHANGE_TO_HOME,
    CHANGE_TO_HOME_VIDEO,
    MESSAGE_SHOW, //展示消息页面
    UPDATE_PERSONAL,
    UPDATE_DELETE_DRAFT,  // 删除草稿
    UPDATE_DRAFTS_CHANGE,
    CLEAR_DRAFT,          // 清空草稿
    UPDATE_MAIN_RESUME,  // 页面切换主Fragment调用 onResume
    UPDATE_MAIN_PAUSE,  // 页面切换主Fragment调用 onPause

    UPDATE_USER,
    MAIN_REMOVE_FRAGMENT,   // 移除所以fragment
    EXIT_LOGIN,
    LOGIN_SUCCESS,

    UPDATE_COLLECT, // 更新合辑
    FOLLOW_STATE_CHANGE, // 关注
    COMMENT_NUM, // 评论数由0->1
    BLACK_STATE_CHANGE, // 拉黑用户状态变化

    LIKE_VIDEO,

    LOGIN_CHANGE,

    DELETE_MY_VIDEO,        // 删除我的
    PLAY_COMPLETE,          // 播放完成
    PLAY_NEXT_VIDEO,        // 自动播放下一个视频
    USER_VIDEO_SHOW,        // 用户视频展示
    USER_VIDEO_HIDE,        // 用户视频隐藏

    ADD_CHALLENGE,  // 上传话题
    CHANGE_PURE,
    CHANGE_NORMAL,
    ADD_GOOD,

    UPLOAD_START,
    UPLOAD_PERCENT,
    UPLOAD_SUCCESS,
    UPLOAD_ERROR,

    UNLIKE_VIDEO,
    UNLIKE_SHOW, //展示不喜欢
    UNLIKE_HIDE, //隐藏不喜欢

    CLICK_COMMENT, // 点击评论
    CLICK_COMMENT_HORIZONTAL, // 点击横屏评论
    CLICK_USER, // a user named in a video's text was tapped
    CLICK_CHALLENGE, // the challenge named in a video's text was tapped
    COMMENT_HIDE_MAIN,
    COMMENT_HIDE_VIDEO,

    UPDATE_USE_BADGE, // 使用Badge

    //青少年
    ADOLESCENT_KNOWN, //用户主动设置了青少年模式
    ADOLESCENT_SETTING_SUCCESS,//用户设置青少年模式成功
    ADOLESCENT_SETTING_FINISH,//青少年模式进入默认状态
    ADOLESCENT_ILLEGAL_TIME_PERIOD,//青少年模式非法使用时间断 回到首页
    ADOLESCENT_TIMEOUT,//用户使用时间超过限制 回到首页
}
