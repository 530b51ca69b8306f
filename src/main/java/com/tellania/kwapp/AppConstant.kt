/*
 * Holds the app's fixed values in one read-only object: server and payment addresses, API endpoint
 * paths, screen and parameter keys, seller and currency tags, response and status codes, request
 * codes, event bus keys, preference keys and small UI numbers. Each endpoint built from URL_API is
 * joined once, when the object is first accessed, so retargeting all of them means editing
 * URL_API's value alone. No member changes after initialization, so any code reading the object
 * sees the same values.
 */
package com.tellania.kwapp

object AppConstant {
    val PACKAGE_NAME : String = "com.tellania.kwapp"
    val NETWORK_ERROR : String = "Network-Error"

    // server 연결
    val URL_API_LIVE = "https://mapi.appservice.example"
    val URL_API_TEST = "https://mapi-test.appservice.example"
    val URL_API = ""

    val URL_PG_PAYMENT_LIVE = "https://pg.appservice.example/PG/PGList"
    val URL_PG_PAYMENT_TEST = "https://pg-test.appservice.example/PG/PGList"
    /**
     * Holds the same address as the live entry and is a full address, not built from URL_API.
     */
    val URL_PG_PAYMENT = "https://pg.appservice.example/PG/PGList"

    // API call Url
    val URL_ACCOUNT_SIGN_IN = URL_API + "/account/login"
    val URL_ACCOUNT_SIGN_UP = URL_API + "/account/join"

    /**
     * Send and check endpoints come in pairs; email send has both a plain and a "2" path, while
     * email check exists only as "2".
     */
    val URL_ACCOUNT_SMS_AUTH = URL_API + "/account/auth_send_sms2"
    val URL_ACCOUNT_SMS_AUTH_CHECK = URL_API + "/account/auth_check_sms2"
    val URL_ACCOUNT_EMAIL_AUTH2 = URL_API + "/account/auth_send_email2"
    val URL_ACCOUNT_EMAIL_AUTH = URL_API + "/account/auth_send_email"
    val URL_ACCOUNT_EMAIL_AUTH_CHECK2 = URL_API + "/account/auth_check_email2"

    val URL_ACCOUNT_ID_CHECK = URL_API + "/account/exist_userid"
    val URL_ACCOUNT_EMAIL_CHECK = URL_API + "/account/exist_email"

    val URL_ACCOUNT_MY_POINT_CHECK = URL_API + "/account/get_gstpoint"
    val URL_ACCOUNT_MY_LEVEL_CHECK = URL_API + "/account/get_userlevel"

    val URL_ACCOUNT_FIND_ID = URL_API + "/account/find_userid"
    val URL_ACCOUNT_ONETIME_ID = URL_API + "/account/getonetimeuserid"
    val URL_ACCOUNT_CHANGE_PW = URL_API + "/account/change_password"
    val URL_ACCOUNT_RESET_PW = URL_API + "/account/reset_password"

    val URL_ACCOUNT_CHANGE_EMAIL = URL_API + "/account/change_email"
    val URL_ACCOUNT_CHANGE_MOBILE = URL_API + "/account/change_mobile"

    val URL_ACCOUNT_WITHDRAW = URL_API + "/account/withdraw_userid"

    val URL_TAB_GAME_G2A_LIST = URL_API + "/game/getg2agameproductlist"
    val URL_TAB_GAME_G2A_DETAIL = URL_API + "/game/getg2agameproductdetail"
    val URL_TAB_GAME_G2A_PAYMENT = URL_API + "/game/setg2agamepayment"
    val URL_TAB_GAME_SPECIAL_LIST = URL_API + "/game/getgamelist"

    val URL_TAB_GAME_KINGUIN_LIST = URL_API + "/game/getkinguingameproductlist"
    val URL_TAB_GAME_KINGUIN_DETAIL = URL_API + "/game/getkinguingameproductdetail"
    val URL_TAB_GAME_KINGUIN_PAYMENT = URL_API + "/game/setkinguingamepayment"

    val URL_TAB_TOPUP_LIST = URL_API + "/topup/getreloadlyoperators"
    val URL_TAB_TOPUP_PAYMENT = URL_API + "/topup/setreloadlytopuppayment"
    val URL_TAB_TOPUP_CODE_COUNTRY = URL_API + "/topup/getreloadlycountries"

    val URL_TAB_CARD_GIFT_COUNTRY = URL_API + "/giftcard/getwogigiftcardcountries"
    val URL_TAB_CARD_GIFT_CATALOG = URL_API + "/giftcard/getwogigiftcardcatalogs"
    val URL_TAB_CARD_GIFT_LIST = URL_API + "/giftcard/getwogigiftcardproducts"
    val URL_TAB_CARD_GIFT_BRAND_LIST = URL_API + "/giftcard/getwogigiftcardbrands"
    val URL_TAB_CARD_GIFT_PAYMENT = URL_API + "/giftcard/setwogigiftcardpayment"

    val URL_PAYMENT_TX_CONFIRM = URL_API + "/payment/getpaypaltransaction"

    val URL_CODE_CITY = URL_API + "/code/city"
    val URL_CODE_EXCHANGE_GET = URL_API + "/code/getexchange"
    val URL_CODE_VERSION_INFO = URL_API + "/code/getversioninfo"

    val URL_EXCHANGE_RB_BALANCE = URL_API + "/exchange/getrankingballbalance"
    val URL_EXCHANGE_RB_RECEIVE = URL_API + "/exchange/rankingballbring"
    val URL_EXCHANGE_RB_SEND = URL_API + "/exchange/setrankingballsend"

    val URL_ORDER_HSTY_GAME = URL_API + "/game/getg2agameorderhistory"
    val URL_ORDER_HSTY_GAME_KINGUIN = URL_API + "/game/getkinguingameorderhistory"
    val URL_ORDER_HSTY_GAME_ALL = URL_API + "/game/getfullgameorderhistory"
    val URL_ORDER_HSTY_MOBILE = URL_API + "/topup/getreloadlytransactionhistory"
    val URL_ORDER_HSTY_GIFT = URL_API + "/giftcard/getwogigiftcardorderhistory"

    val URL_WALLET_ADDR_GET = URL_API + "/wallet/getaddress"
    val URL_WALLET_ADDR_SET = URL_API + "/wallet/setaddress"

    val URL_CODE_COUNTRY = URL_API + "/code/country"
    val URL_GET_STATUSCODE = URL_API + "/code/statuscodelist"
    /**
     * Full web addresses, independent of URL_API, so changing the API base leaves them unchanged.
     */
    val URL_TERM_OF_USE = "https://www.appservice.example/terms.html"
    val URL_PRIVACY_POLICY = "https://www.appservice.example/privacy.html"

    // Activity
    val AT_WALLET_CREATE = "AT_WALLET_CREATE"
    val AT_WALLET_LOAD = "AT_WALLET_LOAD"
    val AT_WALLET_LOAD_SEED = "AT_WALLET_LOAD_SEED"
    val AT_CRYPTO_INFO_DETAIL = "AT_CRYPTO_INFO_DETAIL"
    val AT_TRANS_GST_POINT = "AT_TRANS_GST_POINT"
    val AT_GAME_INFO = "AT_GAME_INFO"
    val AT_SIGN_UP = "AT_SIGN_UP"
    val AT_GAME_LIST_ALL = "AT_GAME_LIST_ALL"
    val AT_GAME_ITEM_DETAIL = "AT_GAME_ITEM_DETAIL"
    val AT_TRANSACTION_HISTORY = "AT_TRANSACTION_HISTORY"
    val AT_ITEM_DETAIL = "AT_ITEM_DETAIL"
    val AT_TOPUP_LIST = "AT_TOPUP_LIST"
    val AT_TOPUP_SELECT = "AT_TOPUP_SELECT"
    val AT_ACCOUNT_SETTING = "AT_ACCOUNT_SETTING"
    val AT_BUY_ORDER = "AT_BUY_ORDER"
    val AT_CHARGE_GST_POINT = "AT_CHARGE_GST_POINT"
    val AT_MY_INFO_DETAIL = "AT_MY_INFO_DETAIL"
    val AT_CONVERT_GUIDE = "AT_CONVERT_GUIDE"
    val AT_ORDER_HISTORY = "AT_ORDER_HISTORY"
    val AT_RESET_PW = "AT_RESET_PW"
    val AT_GIFT_DETAIL_LIST = "AT_GIFT_DETAIL_LIST"
    val AT_WEBVIEW = "AT_WEBVIEW"

    /**
     * Keys are numbered, but the stored text is what must match on both ends, including the
     * spelling "excuteId".
     */
    val CA_PARAM_1 = "type"
    val CA_PARAM_2 = "excuteId"
    val CA_PARAM_3 = "index"
    val CA_PARAM_4 = "objectData"
    val CA_PARAM_5 = "objectData2"

    // 공급 업체 & Mobile define
    val SELLER_TYPE_G2A = "G2A"
    val SELLER_TYPE_KINGUIN = "KINGUIN"
    val SELLER_TYPE_MOBILE_FIXED = "FIXED"
    val SELLER_TYPE_MOBILE_RANGE = "RANGE"
    val SELLER_TYPE_MOBILE_RANGE_INPUT = "RANGE_INPUT"
    val SELLER_TYPE_GIFT = "GIFT"

    /**
     * Float values, so they can be passed where a float size is expected without conversion.
     */
    val RCYV_ITEM_HEIGHT_G2A = 100f
    val RCYV_ITEM_HEIGHT_TOPUP = 100f
    val RCYV_ITEM_HEIGHT_GIFT = 100f

    /**
     * The total is ten times the page size: 200 / 20 gives ten pages of twenty items.
     */
    val MAX_G2A_PAGE_SIZE_TOTAL = 200
    val MAX_G2A_PAGE_SIZE = 20

    // status code
    val RESPONSE_SUCCESS = 200
    val RESPONSE_NOTHING = 201
    val RESPONSE_ERROR = 100
    val RESPONSE_ALREADY_ACCOUNT = 405

    /**
     * Text codes with leading zeros must be compared as strings; "0000" would not equal a number 0
     * or the string "0".
     */
    val STATUS_CODE_SUCCESS = "0000"
    val STATUS_CODE_ERROR = "1000"

    // PERMISSIONE CODE
    // 퍼미션 타입 구분값
    val RC_SETTINGS_SCREEN_PERM = 123
    val RC_VIDEO_APP_PERM = 124
    val RC_LOCATION_CONTACTS_PERM = 125
    val RC_CALL_PHONE_PERM = 126
    val RC_CAMERA_PERM = 127
    val RC_READ_FILE_STORAGE= 128
    val RC_WRITE_FILE_STORAGE= 129

    // event bus
    val EB_SEARCH_KEYSTORE_FILE_LIST ="EB_SEARCH_KEYSTORE_FILE_LIST"
    val EB_SEARCH_KEYSTORE_FILE ="EB_SEARCH_KEYSTORE_FILE"
    val EB_SEARCH_KEYSTORE_LOAD_CONFIRM ="EB_SEARCH_KEYSTORE_LOAD_CONFIRM"
    val EB_MNEMONIC_LOAD_CONFIRM ="EB_MNEMONIC_LOAD_CONFIRM"
    val EB_CALENDAR_SELECTED_BIRTHDAY ="EB_CALENDAR_SELECTED_BIRTHDAY"
    /**
     * The stored value drops the trailing "D" of the name, so listeners must match
     * "EB_SIGN_UP_COMPLETE", not the constant's name; the sign-in key does the same.
     */
    val EB_SIGN_UP_COMPLETED ="EB_SIGN_UP_COMPLETE"
    val EB_SIGN_IN_COMPLETED ="EB_SIGN_IN_COMPLETE"

    val EB_CHECK_GSTP_UPDATE ="EB_CHECK_GSTP_UPDATE"
    val EB_CRYPTO_BALANCE_UPDATE ="EB_CRYPTO_BALANCE_UPDATE"

    val EB_WITHDRAW_ACCOUNT ="EB_WITHDRAW_ACCOUNT"

    // pref define
    val ACCOUNT_IDENTIFIER = "keen_wallet_app.dat"

    val CRYPTO_GST = "GST"
    val CRYPTO_RBG = "RBG"
    val CRYPTO_GDC = "GDC"
    val CRYPTO_ETH = "ETH"
    /**
     * This value contains a space, unlike the other currency tags, so any split on spaces would
     * break it.
     */
    val CRYPTO_GST_POINT = "GST POINT"

    val WALLET_KEYSTORE = "keystore"
    val WALLET_MNEMONIC = "mnemonic"

    val CONVERT_RP_TO_GSTP = "CONVERT_RP_TO_GSTP"
    val CONVERT_GSTP_TO_RP = "CONVERT_GSTP_TO_RP"
    val CONVERT_GDC_TO_GSTP = "CONVERT_GDC_TO_GSTP"
    val CONVERT_GSTP_TO_GDC = "CONVERT_GSTP_TO_GDC"
    val CONVERT_GST_TO_GSTP = "CONVERT_GST_TO_GSTP"
    val CONVERT_GSTP_TO_GST = "CONVERT_GSTP_TO_GST"

    val WALLET_PATH = "walletPath"
    val WALLET_SEED = "walletBip39"

    val PREF_AUTO_LOGIN = "pref_auto_login"
    val PREF_SAVE_ID = "pref_save_id"
    val PREF_ACCOUNT = "pref_account"
    val PREF_AUTO_KEYSTORE_LOAD = "pref_auto_keystore"
    val PREF_AUTO_MNEMONIC_LOAD = "pref_auto_mnemonic"

    // Intent Code
    val DT_REQ_FILE_SAVE = 1001

    // tab index
    val TAB_GAME         = 0
    val TAB_CARD         = 1
    val TAB_GIFT         = 2
    val TAB_WALLET       = 3
    val TAB_MYPAGE       = 4

    val WALLET_ETH = 1
    val WALLET_BTC = 2

    val TYPE_HOT_DEALS = 0
    val TYPE_SPECIAL_OFFER = 1

    // Corner dp
    val CORNER_ROUNDED_LV_0 = 0
    val CORNER_ROUNDED_LV_1 = 1
    val CORNER_ROUNDED_LV_2 = 2

    // alertDlg button
    val AlertBtnNone  = 1
    val alertBtnOK    = 2
    val alertBtnCancel= 4

}
