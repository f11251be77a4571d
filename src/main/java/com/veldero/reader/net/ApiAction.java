package com.veldero.reader.net;

/**
 * API 接口动作集合
 */
public enum ApiAction {

    /**
     * 登录
     */
    login,

    /**
     * 注册。
     */
    register,

    /**
     * 重置密码。
     */
    resetPwd,
    
    //退出登录
    devicelogout,

    /**
     * 书架
     */
    bookshelf,

    /**
     * 同步组织书架
     */
    syncOrgBookshelf,

    /**
     * 组织书架分类
     */
    organizeBookCategory,

    /**
     * 借阅图书。
     * 
     */
    borrowBook,

    /**
     * 预约图书
     */
    reserveBook,

    /**
     * 图书续借
     */
    renewBook,

    /**
     * 归还图书。
     * 
     */
    revertBook,

    ppt,

    /**
     * 视频
     */
    video,

    /**
     * 下载图书。
     */
    downloadBook,

    downPPT,

    downViedo,

    /**
     * 书评
     */
    booknote,

    /**
     * 保存书评
     */
    savenote,

    /**
     * 书签
     */
    bookmark,

    /**
     * 阅读信息同步
     */
    readinfo,

    /**
     * 书城同步
     */
    syncShopBookshelf,

    /**
     * 购买图书
     */
    buyBook,

    /**
     * 搜索图书
     */
    search,

    /**
     * 排行榜
     */
    rankList,

    /**
     * 图书详细信息
     */
    bookDetail,

    /**
     * 更多推荐
     */
    recommend,

    myShare,

    /**
     * 我的听友
     */
    myFriends,

    bookSearch,

    friendSearch,

    /**
     * 月读同步
     */
    monthPackage,

    /**
     * 月读详细列表
     */
    monthPackageBook,
    
    /**
     * 设备信息同步
     */
    postDeviceInfo,
    
    /**
     * 最近阅读
     */
    syncRecentlyRead,
    
    /**
     * 我的书架
     */
    syncMyLibiary,
    
    /**
     * 服务端接口
     */
    SyncApp,
}
