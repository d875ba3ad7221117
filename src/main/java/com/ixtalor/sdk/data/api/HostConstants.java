/*
 * Holds the server endpoint URLs the SDK calls, as mutable static strings that stay null until
 * initUrl runs. initUrl takes one base address and appends a fixed path for each endpoint field,
 * so callers must invoke it before reading any of them. Calling it again with another base
 * rewrites every field. The key and secret are compile-time constants that initUrl never touches.
 * Because the fields are plain public statics, every class in the process reads, and may
 * overwrite, the same values.
 */
package com.ixtalor.sdk.data.api;

/**
 * All members are static, so the class carries no per-instance state.
 */
public class HostConstants {

    // 分配给Android平台的Key
    public static final String SDK_KEY = "YOUR_SDK_KEY";
    // 分配给平台的签名秘钥
    public static final String SDK_SECRET = "YOUR_SDK_SECRET";

    // 用户登录
    public static String login;
    // 用户注册
    public static String register;
    // 用户绑定手机
    public static String bindPhone;
    // 变更手机号(第一步)
    public static String changeMobileFirst;
    /**
     * Resolves to /Gift/getGiftPost rather than a path named after the field, so check its line in
     * initUrl before assuming the route.
     */
    public static String getGiftCode;
    /**
     * Resolves to /user/getSubList.
     */
    public static String getSubList;
    // 变更手机号
    public static String changeMobile;
    // 修改密码
    public static String changePassword;
    // 获取验证码
    public static String manySendCode;
    /**
     * Pairs with userPlayLogin below. Both live under /user and are distinct routes.
     */
    public static String userPlayRegister;
    // 试玩登录
    public static String userPlayLogin;
    // 登出
    public static String logout;
    // 游戏角色昵称修改
    public static String changeNickName;
    // 获取用户信息
    public static String getUserInfo;
    // 创建支付订单
    public static String createSpendOrder;
    // 查询充值渠道
    public static String getPaySubList;
    // 支付
    public static String payOrder;
    // 充值订单列表
    public static String getSpendOrder;
    // 充值订单明细
    public static String getSpendOrderDetail;
    public static String paySubOrder;
    public static String getTicketList;
    // 操作订单
    public static String operateOrder;
    /**
     * The Det fields map to server paths ending in Content: getMessageDet becomes
     * /articles/getMessageContent, and the same holds for the activity and feedback pairs.
     */
    public static String getMessageList;
    public static String getMessageDet;
    public static String getSysActivity;
    public static String getSysActivityDet;
    /**
     * Feedback fields resolve to the /articles/getOpinion routes, not to paths containing
     * FeedBack.
     */
    public static String getFeedBack;
    public static String getFeedBackDet;
    public static String basicConfig;
    public static String subOpinion;
    public static String getQuestionType;
    public static String getQuestion;
    public static String getQuestionContent;
    public static String getGiftList;
    public static String gameList;
    public static String getInformationList;
    public static String getActivityList;
    public static String getInformationContent;
    public static String getActivityContent;
    /**
     * Resolves to /user/getUserRename. checkRealName resolves to /user/getSetRealName and
     * getUserRenameInfo to /Card/getUserRenameInfo, so these are three separate routes.
     */
    public static String userVerified;
    public static String getUserPi;
    public static String real_report;
    public static String getGameNotice;
    public static String getUpdateInfo;
    public static String setUserPlayInfo;
    public static String getUserIndulge;
    public static String getUserIndulgeNew;
    public static String getUserLogintimeSum;
    public static String newRealname_find;
    public static String getCouponList;
    public static String getVouchersList;
    public static String checkFreePassword;
    public static String getPayList;
    /**
     * createSpendOrderNew and createSpendOrderNews differ only by a trailing s but map to
     * different paths, so they cannot be merged.
     */
    public static String createSpendOrderNew;
    public static String createSpendOrderNews;
    public static String payOrderNew;
    // 获取登录用户平台币和游豆
    public static String getCoin;
    public static String getTotal;
    // 获取全部优惠卷
    public static String getMyCoupon;
    // 获取优惠卷数量
    public static String getMyCouponNumber;
    // 代金卷列表
    public static String getMyVoucher;
    // 代金卷数量
    public static String getMyVoucherNumber;
    // 卡券钱包获取用户信息
    public static String getWalletUserInfo;
    /**
     * Shares the /Parking prefix with getWalletUserInfo and getRechargeOrderStatus.
     */
    public static String getParkingList;
    public static String getMyGiftList;
    public static String getWelfare;
    public static String preferential;
    public static String getTransactionBannerDetil;
    public static String getCoupon;
    public static String getGameCount;
    // 手机号登录
    public static String phoneLogin;
    //重置游戏密码
    public static String setPassword;
    // 试玩号充值 小号转游戏大号包
    public static String userPlayTransfer;
    // 新用户注册登录创建
    public static String userPlayCrt;
    public static String userPlayDel;
    // 驻车充值
    public static String rechargeParking;
    public static String getRechargeOrderStatus;
    // 检测用户是否实名认证
    public static String checkRealName;
    /**
     * forgetPassword, forgetPasswordNew and forgetCode each get their own /user route. The same
     * holds for the modPayPassword, modPayPasswordNew and modPaycode trio.
     */
    public static String getMyGiftTotal;
    public static String forgetPassword;
    public static String forgetPasswordNew;
    public static String forgetCode;
    public static String modPaycode;
    public static String modPayPasswordNew;
    public static String loginLayer;
    public static String getRedBall;
    public static String modPayPassword;
    // 获取推荐小号
    public static String getGenerateUsername;
    //申请返利
    public static String rebateApply;
    //游戏上号账号充值金额 申请返利
    public static String getGameAccountRechargeAmount;
    //查询支付结果
    public static String queryOrderPayResult;
    //上传文件
    public static String uploadFileToService;
    //获取用户真实姓名
    public static String getUserRenameInfo;

    /**
     * Resolves to /Many/uploadExamOss. This is separate from uploadPortrait and
     * uploadFileToService.
     */
    public static String getOssUploadConfig;
    // 上传头像
    public static String uploadPortrait;
    public static String checkPayPassword;

    /**
     * Joins url and each path with plain concatenation, adding no separator and doing no checks.
     * With url "base", login becomes "base/user/login". A url ending in a slash yields a doubled
     * slash, and a null url yields strings starting with the text null, because Java string
     * concatenation renders null that way. Any field declared above but not assigned here stays
     * null.
     */
    public static void initUrl(String url) {
        login = url + "/user/login";
        register = url + "/user/register";
        bindPhone = url + "/user/bindMobile";
        changeMobile = url + "/user/changeMobile";
        changeMobileFirst = url + "/user/changeMobileFirst";
        getSubList = url + "/user/getSubList";
        changePassword = url + "/user/changePassword";
        forgetPassword = url + "/user/forgetPassword";
        modPayPassword = url + "/user/modPayPassword";
        // Path segments such as /Many, /Gift and /Parking are appended exactly as written, so
        // their capitalisation must match the server.
        manySendCode = url + "/Many/sendCode";
        userPlayRegister = url + "/user/userPlayRegister";
        userPlayLogin = url + "/user/userPlayLogin";
        logout = url + "/user/logout";
        changeNickName = url + "/user/changeNickName";
        getUserInfo = url + "/user/getUserInfo";
        createSpendOrder = url + "/order/createSpendOrder";
        getPaySubList = url + "/pay/getPaySubList";
        payOrder = url + "/pay/payOrder";
        checkPayPassword = url + "/pay/checkPayPassword";
        getOssUploadConfig = url + "/Many/uploadExamOss";
        uploadPortrait = url + "/user/uploadPortrait";
        getSpendOrder = url + "/order/getSpendOrder";
        getSpendOrderDetail = url + "/order/getSpendOrderDetail";
        paySubOrder = url + "/pay/paySubOrder";
        getTicketList = url + "/ticket/getTicketList";
        operateOrder = url + "/order/operateOrder";

        // The message, system-activity and feedback routes all sit under /articles.
        getMessageList = url + "/articles/getMessage";
        getMessageDet = url + "/articles/getMessageContent";
        getSysActivity = url + "/articles/getSysActivity";
        getSysActivityDet = url + "/articles/getSysActivityContent";
        getFeedBack = url + "/articles/getOpinion";
        getFeedBackDet = url + "/articles/getOpinionContent";

        basicConfig = url + "/Many/basicConfig";

        subOpinion = url + "/articles/subOpinion";

        getQuestionType = url + "/articles/getQuestionType";
        getQuestion = url + "/articles/getQuestion";
        getQuestionContent = url + "/articles/getQuestionContent";
        getGiftList = url + "/Gift/getGiftList";
        getGiftCode = url + "/Gift/getGiftPost";
        gameList = url + "/game/gameList";
        getInformationList = url + "/Information/getInformationList";
        getActivityList = url + "/Activity/getActivityList";
        getInformationContent = url + "/Information/getInformationContent";
        getActivityContent = url + "/Activity/getActivityContent";
        userVerified = url + "/user/getUserRename";
        getUserPi = url + "/user/getUserPi";
        real_report = url + "/user/real_report";
        getGameNotice = url + "/Many/gameNotice";
        getUpdateInfo = url + "/Many/isUpdate";
        setUserPlayInfo = url + "/user/setUserPlayInfo";
        getUserIndulge = url + "/user/getUserIndulge";
        getUserIndulgeNew = url + "/user/getUserIndulgeNew";
        getUserLogintimeSum = url + "/user/getUserLogintimeSum";
        newRealname_find = url + "/user/newRealname_find";
        getCouponList = url + "/pay/getCouponList";
        getVouchersList = url + "/pay/getVouchersList";
        checkFreePassword = url + "/pay/checkFreePassword";
        getPayList = url + "/order/getPayList";
        createSpendOrderNew = url + "/order/createSpendOrderNew";
        createSpendOrderNews = url + "/order/createSpendOrderNews";
        payOrderNew = url + "/pay/payOrderNew";
        getCoin = url + "/user/getCoin";
        // Resolves to /totalarch/Total.
        getTotal = url + "/totalarch/Total";
        getMyCoupon = url + "/cardvoucher/myCoupon";
        getMyCouponNumber = url + "/cardvoucher/couponNumber";
        getMyVoucher = url + "/cardvoucher/myVoucher";
        getMyVoucherNumber = url + "/cardvoucher/voucherNumber";
        getWalletUserInfo = url + "/Parking/getUserInfo";
        getParkingList = url + "/Parking/getParkingList";
        getMyGiftList = url + "/Gift/getmyGiftList";
        getWelfare = url + "/cardvoucher/welfare";
        // Points at /Transaction/preferentialNew even though the field name carries no New suffix.
        preferential = url + "/Transaction/preferentialNew";
        getTransactionBannerDetil = url + "/Transaction/getTransactionBannerDetil";
        getCoupon = url + "/appcoupon/getCoupon";
        getGameCount = url + "/Game/getGameCount";
        phoneLogin = url + "/user/login_phone";
        setPassword = url + "/user/setPassword";
        userPlayTransfer = url + "/user/userPlayTransfer";
        userPlayCrt = url + "/user/userPlayCrt";
        userPlayDel = url + "/user/userPlayDel";
        rechargeParking = url + "/pay/rechargeParking";
        getRechargeOrderStatus = url + "/Parking/getRechargeOrderStatus";
        checkRealName = url + "/user/getSetRealName";
        getMyGiftTotal = url + "/Gift/getMyGiftTotal";
        forgetPasswordNew = url + "/user/forgetPasswordNew";
        forgetCode = url + "/user/forgetCode";
        modPaycode = url + "/user/modPaycode";
        modPayPasswordNew = url + "/user/modPayPasswordNew";
        loginLayer = url + "/user/LoginLayer";
        getRedBall = url + "/Suspenballred/getRedBall";
        getGenerateUsername = url + "/user/getGenerateUsername";
        // Both rebate fields use the /Bt prefix: rebateApply goes to setBtcreate and the amount
        // query goes to getGameBtAppApply.
        rebateApply = url + "/Bt/setBtcreate";
        getGameAccountRechargeAmount = url + "/Bt/getGameBtAppApply";
        // Reads order status from /order/getSpendOrderStatus. This is a different route from
        // getRechargeOrderStatus, which is under /Parking.
        queryOrderPayResult = url + "/order/getSpendOrderStatus";
        uploadFileToService = url+"/user/publicUpload";
        getUserRenameInfo = url+"/Card/getUserRenameInfo";
    }

}
