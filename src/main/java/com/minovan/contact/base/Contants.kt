/*
 * Holds the app's compile-time constants in one object: base hosts and endpoint URLs, request and
 * result codes for permissions, activities and dialogs, intent keys, feature switches and interval
 * values. Every API_ endpoint and the agreement and privacy URLs are string templates built on
 * domain, so they all move together when domain changes. host_web and the contact and about pages
 * are separate absolute addresses. Every member is const val, so its value is inlined where it is
 * read, and an edit takes effect only after the code that reads it is recompiled.
 */
package com.minovan.contact.base

/**
 * @Desc  基础常量
 */
object Contants {

    /**
     * 返回码
     */
    const val Default_Fail_Code = -1000   //自定义的失败码

    /**
     * Net/Http
     */
    const val Network_Timeout = 70*1000L
    /**
     * Absolute base for web pages, kept apart from domain; it ends with a slash while domain does
     * not.
     */
    const val host_web = "https://web.provider.example/"
    /**
     * Root of every API_ constant below; keep it without a trailing slash, because each template
     * adds its own "/..." and a trailing slash here would double it.
     */
    const val domain = "https://api.provider.example/app/api"
    /**
     * Name of the HTTP header that carries the session token, not the token itself.
     */
    const val header_token = "accessToken"
    /**
     * Standard MIME type for JSON request bodies.
     */
    const val media_type = "application/json"
    /**
     * Login by password, by verification code, or through a third party; the code itself is sent
     * and checked through the two endpoints that follow.
     */
    const val API_LOGIN_PWD = "$domain/user/loginWithPw" //密码登陆
    const val API_LOGIN_CODE = "$domain/user/loginWithVerification" //验证码登陆
    const val API_LOGIN_THIRD = "$domain/user/thirdPartyLogin" //第三方登陆
    const val API_CODE_SEND = "$domain/user/verification"        //发送验证码
    const val API_CODE_CHECK = "$domain/user/checkVerification"  //验证验证码

    const val API_USER_FIRST_PASSWORD_UPDATE = "$domain/user/firstupdatepassword" //首次登陆设置密码
    const val API_USER_PASSWORD_UPDATE = "$domain/user/updatepassword" //用户设置密码
    const val API_USER_BIND = "$domain/user/thirdPartyIdBind" //用户绑定三方ID
    const val API_USER_UNBIND = "$domain/user/unbindWechat" //用户解除微信绑定
    const val API_USER_BINDPHONE = "$domain/user/bindThirdPartyId" //微信登陆，绑定手机

    const val API_USER_PASSWORD = "$domain/user/password"        //用户密码设置
    const val API_USER_INFO = "$domain/user/getUserInfo"         //用户信息
    const val API_USER_TEL = "$domain/user/getTel"    //用户 更换手机号
    const val API_USER_RESET = "$domain/user/reset"   //用户 重置密码
    const val API_USER_DELETE = "$domain/user/deleteUser"   //用户 注销
    const val API_USER_VERSION = "$domain/user/version"   //查询版本
    const val API_USER_AVATAR_UPLOAD = "$domain/user/uploadImage"   //上传更新头像
    const val API_LOGIN_LOGOUT = "$domain/user/logout"   //退出登录

    const val API_SITE_LIST       = "$domain/site/list"             //站点列表
    /**
     * Opaque values kept verbatim; changing any character changes what every reader of the
     * constant receives, and renaming one breaks those references at compile time.
     */
    const val MMM_KKK  = "1rLcgCpFeyE3DmBnPPb7oQ=="
    const val MMM_AAA  = "Dhk3V4Cfeop/qOFTJtXCVHpf5/wxQzgWpwshM0d7SWg="

    const val HHH_AAA1:String  = "qaaWfgToTiRG2fohRJhbi5qf9RmV4dApIe4mFcnV3DU="
    const val HHH_AAA2:String  = "+AYLXO2VpEnsvxAT4dnSoDAneRPBB1fPoKxXNK31p1k="
    const val HHH_AAA:String  = "qaaWfgToTiRG2fohRJhbi/V1QfGZuxuA049Pbpfknyuq1MRXlhDMO0b4XXGSEQBd"

    const val HHH_MMM  = "qgxGoIAsYp3vNUPtSRCq+QIKxiHlkeyxHVh0aab++XU="
    const val WWW_AAA = "IFZZIronE3+NVzAemaouDCqCF4Kvzo2w1O7WFKefdDc="
    const val HHH_CCC  = "s4/bEXN8iZWiT6abJXIdiw=="

    const val HHH_PPP:String  = "4DtrWX0lcaogYZnxneslRw=="

    const val API_SITE_STATUS = "$domain/site/childStatus" //站点状态
    const val API_SITE_DETAIL = "$domain/site/detail" //站点详情
    const val API_SITE_HISTORY = "$domain/site/history" //站点历史
    const val API_SITE_INFORMATION = "$domain/site/information" //站点信息
    const val API_SITE_CONTACT_LIST = "$domain/sitecontact/list" //站点联系人列表
    const val API_SITE_LIST_WITHPARTS    = "$domain/site/listWithChildren"             //站点列表（带分区）

    const val API_SITE_CONTACT_EDITLIST = "$domain/sitecontact/editlist" //站点联系人编辑列表
    const val API_SITE_CONTACT_UPDATELIST = "$domain/sitecontact/updatelist" //站点联系人列表更新
    const val API_SITE_ALARM_INFO    = "$domain/site/alarmInfo"         //报警记录集合
    /**
     * Fetches a token for playing an alarm's video stream, distinct from the session token sent
     * under header_token.
     */
    const val API_SITE_ALARM_TOKEN    = "$domain/site/alarmToken"     //报警视频播放流token
    const val API_SITE_ACDEVICE_LOG    = "$domain/site/cameraLog"         //报警关联图片视频切换日志

    const val API_SITE_OUTPUT_CHANGE    = "$domain/site/outputStatusChange" //布撤防开关量
    const val API_SITE_PART_CHANGE    = "$domain/site/partStatusChange" //分区状态变更
    const val API_SITE_USER_LIST    = "$domain/siteuser/list" //分配用户Site列表
    const val API_SITE_USER_DELETE    = "$domain/siteuser/delete" //Site移除已关联用户
    const val API_SITE_USER_UPDATE    = "$domain/siteuser/update" //修改安防SITE用户权限
    const val API_SITE_USER_ADD    = "$domain/siteuser/add" //新增SITE用户分配
    const val API_SITE_USER_SEARCH    = "$domain/siteuser/searchUser" //搜索用户

    const val API_HELP_LIST = "$domain/helpcenter/helpinfocommon"          //帮助中心列表
    const val API_HELP_INFO = "$domain/helpcenter/helpinfo"          //帮助中心详情
    const val API_HELP_TYPE = "$domain/helpcenter/getTypeName"          //帮助中心类型
    const val API_HELP_PROTOCOL_VERSION = "$domain/helpcenter/protocol" //协议版本

    const val API_ORDER_LIST = "$domain/order/selectOrderList"   //服务单列表
    const val API_ORDER_DETAIL = "$domain/order/selectOrderDetail"   //服务单详情
    const val API_ORDER_CANCEL = "$domain/order/cancelOrder"     //服务单取消
    const val API_ORDER_REMARK = "$domain/order/uploadPicAddRemarkOrder"   //服务单更新备注信息
    const val API_ORDER_FEEDBACK = "$domain/order/feedback"              //服务单反馈
    const val API_ORDER_CREATE = "$domain/order/uploadFixPicAndCreateOrder"   //服务单创建工单
    const val API_ORDER_TYPE = "$domain/order/fixCat"   //服务单获取工单故障类型
    const val API_ORDER_REASON = "$domain/order/getOrderType"   //服务单获取工单维修原因

    const val API_JOIN_APPLY = "$domain/join/apply"   //岗位申请

    const val API_NOTIFY_LIST = "$domain/notification/list"   //消息通知
    const val API_NOTIFY_UNREAD_COUNT = "$domain/notification/unreadCount"   //消息未读数量
    const val API_NOTIFY_TYPE = "$domain/notification/types"   //消息类型
    //弹窗
    const val API_NOTIFY_POP_LIST = "$domain/notification/popList"   //消息弹窗列表   广告
    /**
     * Both pop-up actions report back to the server: one stores that the user chose not to be
     * reminded again, the other counts a link click.
     */
    const val API_NOTIFY_SAVE_POP_READ_STATUS = "$domain/notification/savePopReadStatus"   //广告不再提醒
    const val API_NOTIFY_SAVE_LINK_VISIT_HISTORY = "$domain/notification/saveLinkVisitHistory"   //广告跳转记录点击量

    const val API_NEWS_LIST = "$domain/news/list"   //资讯信息
    const val API_NEWS_TYPE = "$domain/news/types"   //资讯类型

    const val API_BANNER_LIST = "$domain/banner/list"   //广告图

    const val API_PUSH_RONGCLOUD_TOKEN = "$domain/push/getPushToken"   //推送token 获取

    /**
     * 三方 AppId 前缀
     */
    const val Third_AppId_Prifix = "minovan_app_user_"

    /**
     * Permission 权限申请
     */
    const val PERMISSIONS_REQUEST_CAMERA = 1
    /**
     * Permission request codes run from 1 to 6 with no gaps; each must stay unique within this
     * group so the permission callback can tell which request it answers.
     */
    const val PERMISSIONS_REQUEST_ALBUM = 2
    const val PERMISSIONS_REQUEST_STORAGE = 3
    const val PERMISSIONS_REQUEST_PHONENUM = 4
    const val PERMISSIONS_REQUEST_SCAN = 5
    const val PERMISSIONS_REQUEST_AUDIO = 6
    /**
     * ActivityResult 状态码
     */
    const val ACTIVITY_RESULT_CODE_TAKE_CAMERA = 1
    /**
     * Activity result codes 1 to 7 reuse the same numbers as the permission codes; Android
     * delivers permission results and activity results through separate callbacks, so only
     * uniqueness inside this group matters.
     */
    const val ACTIVITY_RESULT_CODE_TALE_ALBUM = 2
    const val ACTIVITY_RESULT_CODE_CROP_PICTURE = 3                  //裁剪
    const val ACTIVITY_RESULT_CODE_WRITE_EXTERNAL = 4
    const val ACTIVITY_RESULT_CODE_SCAN = 5
    const val ACTIVITY_RESULT_CODE_CONTACT_EDIT = 6
    const val ACTIVITY_RESULT_CODE_PURVIEW = 7
    /**
     * Dialog 按钮响应编码
     */
    const val DIALOG_BUTTON_CANCEL = 0
    /**
     * Button codes: 0 cancels, while 1 and 2 choose the camera or the album as the image source.
     */
    const val DIALOG_BUTTON_TAKE_CAMERA = 1
    const val DIALOG_BUTTON_TAKE_ALBUM = 2

    /**
     * DIALOG_CONFIRM has the same value, 1, as DIALOG_BUTTON_TAKE_CAMERA, so a code from this pair
     * means something only together with the dialog that produced it.
     */
    const val DIALOG_CONFIRM = 1
    const val DIALOG_INDENTIFY = 3
    /**
     * Intent 常量
     */
    const val EXTRA_SERVICE_IM_NUMBER = "extra_service_im_number"

    // 图片选择结果的 key 与默认值
    const val INTENT_CODE_IMG_SELECTED_KEY = "img_selected"
    /**
     * Fallback for the img_selected extra; a real result equal to 0 could not be told apart from a
     * missing extra.
     */
    const val INTENT_CODE_IMG_SELECTED_DEFAULT = 0

    /**
     * App Debug
     */
    const val Timer_Open = true

    /**
     * Site
     */
    const val Site_Timer = 2000L

    /**
     *  system
     */
    const val Minovan_Url_Agreement = "$domain/helpcenter/agreementinfo"    //平台协议
    /**
     * Like the agreement URL above, the privacy page is served under domain, while the contact and
     * about pages below use absolute web addresses.
     */
    const val Minovan_Url_Privacy = "$domain/helpcenter/privacyagreement"    //隐私声明
    const val Minovan_Url_Contact = "https://www.provider.example/contact"           //联系我们地址
    const val Minovan_Url_AboutUS = "https://www.provider.example/company"           //关于我们

    /**
     * Prefixes shaped like URL schemes, each ending in a colon; "tel:" is the standard dialing
     * scheme, and the other two are specific to this app.
     */
    const val Minovan_Webview_Keyword_Tel = "tel:"
    const val Minovan_Webview_Keyword_CreateOrder = "createorder:"
    const val Minovan_Webview_Keyword_CustomService = "customerservice:"

    const val Minovan_Service_Tel = "400-0000000"

    const val OOO_AAA: String = "mZcvHciizDESXcGsIhybEPdBLaliNWljrY6NZJwQUF+an/UZleHQKSHuJhXJ1dw1"
    const val OOO_SSS: String = "mLgXyLfllyHoFHaaLvFpFW1ALbnkwLTln5/oEEAy8nCan/UZleHQKSHuJhXJ1dw1"
    const val WWW_TTT: String = "S4Z4I1A65UGXqd2/YM8wEpVWzAMC+W0fHjot/E4jWa0="
    const val RRRCCC_AAA: String = "jz0tvIF6M+NvW8I7f+wHHQ=="
    const val WWW_CCC = "4ta1WoO5bR55UNfWw5TPxg=="
    const val WWW_SSS: String = "FO6jkmhPSbsLSEPNwM3zbQaRpTv8SCsQi2dYE/f0fxean/UZleHQKSHuJhXJ1dw1"

    /**
     * Alarm
     */
    //测试报警
    const val Alarm_Mock = false
    /**
     * These switches are compile-time constants, so code that branches on them can be dropped by
     * the compiler; flipping one needs a rebuild, not a runtime setting.
     */
    const val Alarm_Debug = false
    const val Alarm_Token = true

    /**
     * Site
     */
    const val Site_ACDevice_Timer = 5000L


    /**
     * webview
     */
    const val WebView_DebugEnable = false
    /**
     * WebView switches: debugging off and JavaScript on; they apply to every WebView that reads
     * them, not to single pages.
     */
    const val WebView_JSEnable = true

    /**
     * 二维码有效时间（毫秒）
     */
    const val QRCodeUtil_Valid_Time = 5 * 60 * 1000



}
