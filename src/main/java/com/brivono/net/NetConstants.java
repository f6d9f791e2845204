/*
 * Holds the fixed addresses and identifiers for the app's network calls. Addresses that name a
 * host go through at, and the service URLs are built by appending paths to BaseURL, so the same
 * host swap applies to them. Entries holding %s are templates whose placeholder the caller fills.
 */
package com.brivono.net;

public class NetConstants {
    // 服务器设置：系统属性 srhy.server（如 http://127.0.0.1:8080）设了时，下面每个服务器地址都换成它，路径不变；没设时地址照写
    private final static String SERVER = System.getProperty("srhy.server");

    private static String at(String url) {
        return SERVER == null ? url : url.replaceFirst("^https?://[^/]+", SERVER);
    }

    /**
     * Not passed through at, so it keeps this value even when the server property is set.
     */
    public final static String HostName = "203.0.113.10";

    public final static String BaseURL = at("https://203.0.113.10:18443/srhypt");

    //人脸域名
    public final static String faceUrlDomain = at("http://facecloud.example:7009/tdrface/facecompare");

    //用户服务协议
    public final static String UserServingURL = BaseURL + "/agreement/view/user";

    //用户隐私政策
    public final static String PrivacyURL = BaseURL + "/agreement/view/privacy";

    //用户注册
    public final static String RegisterURL = BaseURL + "/users/register";

    //用户登录
    public final static String LoginURL = BaseURL + "/users/login";

    //用户登出，用户退出
    public final static String logoutURL = BaseURL + "/users/logout";

    //修改密码
    public final static String ModifyPwdURL = BaseURL + "/users/modifyPwd";

    //找回密码
    public final static String FindPwdURL = BaseURL + "/users/resetPwd";

    //获取验证码
    public final static String GetVerifyCodeURL = BaseURL + "/authCode/smsYzm/";

    //解锁认证请求
    public final static String AuthURL = BaseURL + "/unlockAuth/unlockAuthRequest";

    //OCR身份认证请求
    public final static String OCRAuthRequestURL = BaseURL + "/api/v1/unlockAuth/OCRAuthRequest/";

    //扩展解锁认证请求
    public final static String UnlockAuthExtURL = BaseURL + "/api/v1/unlockAuth/unlockAuthRequestExt";

    //APP用户获取认证结果
    public final static String GetAuthResultURL = BaseURL + "/unlockAuth/unlockResult/";

    //获取卡状态信息
    public final static String GetUnlockDatasURL = BaseURL + "/unlockAuth/getUnlockDatas";

    //根据用户获取解锁记录
    public final static String GetUnlockRecordURL = BaseURL + "/unlockAuth/userUnlockRecords";

    //意见反馈
    public final static String FeedbackURL = BaseURL + "/suggestion/add";

    //获取OCR次数
    public final static String GetOCRTimesURL = BaseURL + "/api/v1/unlockAuth/getOCRTimes/%s";

    //更新OCR次数
    public final static String UploadOCRTimesURL = BaseURL + "/api/v1/unlockAuth/updateOCRTimes/%s";

    //获取手机锁定信息
    public final static String FetchPhoneLockedInfoURL = BaseURL + "/api/v1/unlockAuth/getFtData/%s";

    //########阿里巴巴API相关
    //火车票电子列车票OCR
    public static final String OCRForTrainTicket = at("https://ocrhcp.market.alicloudapi.com/api/predict/ocr_train_ticket");

    //网上购买的机票电子行程单OCR
    public static final String OCRForAirTicket = at("https://ocrapi-air-itinerary.taobao.com/ocrservice/airItinerary");

    //检测银行卡信息
    public static final String CheckBankCardInfoURL = at("https://ccdcapi.alipay.com/validateAndCacheCardInfo.json?cardNo=%s&cardBinCheck=true");

    /**
     * CustomDownloadManager's update check posts its JSON request to this address.
     */
    public final static String queryLastestAppURL = at("https://203.0.113.10:8443/appInterface/queryLastestApp.action");

    /**
     * Sent as customerID in that update request.
     */
    public final static String customerID = "IdentityVerify";

    //记录用户同意协议
    public final static String AppendAgreeForUserURL = BaseURL + "/agreement/appendAgreeForUser";
}
