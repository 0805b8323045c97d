/*
 * Persists app settings and session state in one private SharedPreferences file, named by
 * PREFERENCE_SETTING, through getter and setter pairs that each handle a single key. Every setter
 * opens its own editor and calls apply(). The in-memory values change at once and the disk write
 * happens in the background, so each setter is its own commit. When a key is absent, string
 * getters return "", int getters return 0 and boolean getters return false. Several flags are kept
 * as the strings "1" and "0" rather than as booleans, and clear() resets the session fields by
 * writing those defaults back.
 */
package com.minovan.contact.util

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Holds no state of its own besides key constants; every value lives in the preferences file, so
 * all callers share it through whatever Context they pass.
 */
object SharedPrefs {
    /**
     * Used as a prefix only; setMaintainPassword and getMaintainPassword append a site number to
     * it, giving one key per site.
     */
    private const val PREFERENCE_SITE_MAINTAIN_PASSWORD_PREFIX = "preference_site_maintain_password_"
    private const val PREFERENCE_CURRENT_POSITION = "preference_current_position"
    private const val PREFERENCE_PHOTO_SIZE = "preference_photo_size"
    /**
     * This is the preferences file name, not a key; changing its value would make every getter
     * read from a new, empty file.
     */
    private const val PREFERENCE_SETTING = "preference_setting"
    private const val PREFERENCE_ACTION = "preference_action"
    private const val PREFERENCE_LOADING_OVER = "preference_loading_over"
    /**
     * The string values of these constants are the keys on disk; changing one makes its getter
     * return the default and strands the old value.
     */
    private const val PREFERENCE_WEIXIN_ERR = "preference_weixin_err"
    private const val PREFERENCE_WEIXIN_ACTION = "preference_weixin_action"
    private const val PREFERENCE_WEIXIN_LOGIN_ERRO_MESSAGE = "preference_weixin_login_erro_message"
    private const val PREFERENCE_HEAD = "preference_head"
    private const val PREFERENCE_FIRST = "preference_first"
    private const val PREFERENCE_TOKEN = "preference_token"
    /**
     * The stored key text differs from the constant name; the string value is what is written and
     * read.
     */
    private const val PREFERENCE_USER_MOBILE = "preference_mobile"
    private const val PREFERENCE_UUID = "preference_uuid"
    private const val PREFERENCE_APK_URL = "preference_apk_url"
    private const val PREFERENCE_UID = "preference_uid"
    private const val PREFERENCE_USER_ID = "preference_user_id"
    private const val PREFERENCE_USER_NAME = "preference_user_name"
    private const val PREFERENCE_DISPLAY_NAME = "preference_display_name"
    private const val PREFERENCE_NEW_VERSION = "preference_new_version"
    private const val PREFERENCE_USER_PASSWORD = "preference_user_password"
    private const val PREFERENCE_COMPANY = "preference_company"
    private const val PREFERENCE_FILE_NAME = "preference_file_name"
    /**
     * Constant names here say RONGYUN while the stored keys say rongcloud; only the string values
     * matter for storage.
     */
    private const val PREFERENCE_RONGYUN_TOKEN = "preference_rongcloud_token"
    private const val PREFERENCE_RONGYUN_CHANGE_TOKEN = "preference_rongcloud_change_token"
    private const val PREFERENCE_NOTIFY_TIME = "preference_noti_time"
    private const val PREFERENCE_NOTIFY_HADUNREAD = "preference_noti_hadunread"
    private const val PREFERENCE_HASSITE = "preference_has_site"
    private const val PREFERENCE_DISPLAYED_GUIDE = "preference_displayed_guide"
    private const val PREFERENCE_DISPLAYED_PRIVATE_VERSION = "preference_displayed_private_version"
    private const val PREFERENCE_HUANXIN_SITE = "preference_huanxin_site"
    private const val PREFERENCE_HUANXIN_UNREADCOUNT = "preference_huanxin_unreadcount"
    private const val PREFERENCE_HUANXIN_PUSH = "preference_huanxin_shouldShowPushChat"

    /**
     * These three keys lack the "preference_" prefix of the others; they live in the same file all
     * the same.
     */
    private const val REQUIRED_PERMISSIONS_STORAGE = "required_permissions_storage"
    private const val PREFERENCE_DISPLAYED_PERMISSION_NOTIFY = "preference_displayed_permission_notify"
    private const val KEY_IS_INITIALIZED = "key_is_initialized"

    /**
     * Looked up on every call rather than cached in a field; Android caches SharedPreferences
     * instances per name, so repeat lookups return the same object.
     */
    private fun prefsSetting(context: Context): SharedPreferences {
        return context.getSharedPreferences(
            PREFERENCE_SETTING,
            Context.MODE_PRIVATE
        )
    }

    fun getAction(context: Context): String? {
        // Declared nullable to match getString, but with the "" default a missing key yields ""
        // rather than null.
        return prefsSetting(context).getString(PREFERENCE_ACTION, "")
    }

    fun setAction(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_ACTION, value)
        prefs.apply()
    }

    fun getLoadingOver(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_LOADING_OVER, "")
    }

    fun setLoadingOver(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_LOADING_OVER, value)
        prefs.apply()
    }

    fun getWeixinErr(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_WEIXIN_ERR, "")
    }

    fun setWeixinErr(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_WEIXIN_ERR, value)
        prefs.apply()
    }

    fun getWeixinAction(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_WEIXIN_ACTION, "")
    }

    fun setWeixinAction(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_WEIXIN_ACTION, value)
        prefs.apply()
    }

    fun getWeixinErroMsg(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_WEIXIN_LOGIN_ERRO_MESSAGE, "")
    }

    fun setWeixinErroMsg(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_WEIXIN_LOGIN_ERRO_MESSAGE, value)
        prefs.apply()
    }

    fun getFirst(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_FIRST, "")
    }

    fun setFirst(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_FIRST, value)
        prefs.apply()
    }

    fun getHead(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_HEAD, "")
    }

    fun setHead(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_HEAD, value)
        prefs.apply()
    }

    fun getApkUrl(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_APK_URL, "")
    }

    fun setApkUrl(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_APK_URL, value)
        prefs.apply()
    }

    fun getUserMobile(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_USER_MOBILE, "")
    }

    /**
     * Accepts null; per the SharedPreferences contract, putString with null removes the key, so
     * getUserMobile then returns "".
     */
    fun setUserMobile(context: Context, value: String?) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_USER_MOBILE, value)
        prefs.apply()
    }

    fun getUid(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_UID, "")
    }

    fun setUid(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_UID, value)
        prefs.apply()
    }

    /**
     * Read with getBoolean, so this key must only ever be written with putBoolean or the read
     * throws ClassCastException.
     */
    fun getIsInitialized(context: Context): Boolean {
        return prefsSetting(context).getBoolean(KEY_IS_INITIALIZED, false)
    }

    fun setIsInitialized(context: Context, value: Boolean) {
        val prefs = prefsSetting(context).edit()
        prefs.putBoolean(KEY_IS_INITIALIZED, value)
        prefs.apply()
    }

    fun getToken(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_TOKEN, "")
    }

    fun setToken(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_TOKEN, value)
        prefs.apply()
    }

    fun getCompany(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_COMPANY, "")
    }

    fun setCompany(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_COMPANY, value)
        prefs.apply()
    }

    fun getUserId(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_USER_ID, "")
    }

    fun setUserId(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_USER_ID, value)
        prefs.apply()
    }

    fun getUserName(context: Context): String? {
        // Reads with an "" default, then filters the stored text before returning it.
        val str = prefsSetting(context).getString(PREFERENCE_USER_NAME, "")
        // A stored literal "null" is returned as "", so "null" gives "" and "abc" gives "abc"; an
        // absent key also yields "".
        return if (str != "null") str else ""
    }

    fun setUserName(context: Context, value: String?) {
        val prefs = prefsSetting(context).edit()
        // Null becomes "", so this setter never stores the text "null" itself.
        prefs.putString(PREFERENCE_USER_NAME, value ?: "")
        prefs.apply()
    }

    fun getDisplayName(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_DISPLAY_NAME, "")
    }

    fun setDisplayName(context: Context, value: String?) {
        val prefs = prefsSetting(context).edit()
        // Kotlin's toString on a null String? gives the four-character text "null", so
        // setDisplayName(null) stores "null" and getDisplayName returns it unfiltered.
        prefs.putString(PREFERENCE_DISPLAY_NAME, value.toString())
        prefs.apply()
    }

    fun getUserPassword(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_USER_PASSWORD, "")
    }

    fun setUserPassword(context: Context, value: String?) {
        val prefs = prefsSetting(context).edit()
        // Same toString conversion as setDisplayName: a null argument is stored as the text
        // "null".
        prefs.putString(PREFERENCE_USER_PASSWORD, value.toString())
        prefs.apply()
    }

    fun getFileName(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_FILE_NAME, "")
    }

    fun setFileName(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_FILE_NAME, value)
        prefs.apply()
    }

    fun getNewVersion(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_NEW_VERSION, "")
    }

    fun setNewVersion(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_NEW_VERSION, value)
        prefs.apply()
    }

    /**
     * getInt never yields null, so the nullable return type always holds a value, 0 when the key
     * is absent.
     */
    fun getCurrentPosition(context: Context): Int? {
        return prefsSetting(context).getInt(PREFERENCE_CURRENT_POSITION, 0)
    }

    fun setCurrentPosition(context: Context, value: Int) {
        val prefs = prefsSetting(context).edit()
        prefs.putInt(PREFERENCE_CURRENT_POSITION, value)
        prefs.apply()
    }

    /**
     * Defaults to 0 when unset; clear() leaves this key untouched.
     */
    fun getPhotoSize(context: Context): Int? {
        return prefsSetting(context).getInt(PREFERENCE_PHOTO_SIZE, 0)
    }

    fun setPhotoSize(context: Context, value: Int) {
        val prefs = prefsSetting(context).edit()
        prefs.putInt(PREFERENCE_PHOTO_SIZE, value)
        prefs.apply()
    }

    fun getRongCloudChangeToken(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_RONGYUN_CHANGE_TOKEN, "")
    }

    fun setRongCloudChangeToken(context: Context, value: String?) {
        val prefs = prefsSetting(context).edit()
        // A null token is stored as the text "null", so callers cannot tell an absent token from
        // "null" by the returned string alone.
        prefs.putString(PREFERENCE_RONGYUN_CHANGE_TOKEN, value.toString())
        prefs.apply()
    }

    fun getRongCloudToken(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_RONGYUN_TOKEN, "")
    }

    fun setRongCloudToken(context: Context, value: String?) {
        val prefs = prefsSetting(context).edit()
        // Same toString conversion; clear() passes "" here so the reset stores an empty token
        // rather than "null".
        prefs.putString(PREFERENCE_RONGYUN_TOKEN, value.toString())
        prefs.apply()
    }

    /**
     * Returns "" until setNotificationStartTime runs, and again after clear().
     */
    fun getNotificationStartTime(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_NOTIFY_TIME, "")
    }

    // Stores the current time as the notification start time
    fun setNotificationStartTime(context: Context) {
        // Pattern gives a four-digit year and a 24-hour clock, formatted in the device's default
        // locale and time zone, so digit forms can vary by locale.
        val str = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(Date(System.currentTimeMillis()))
        setNotificationStartTimeStr(context, str.toString())
    }

    /**
     * Private, so only setNotificationStartTime and clear() can write this key; clear() passes ""
     * to blank it.
     */
    private fun setNotificationStartTimeStr(context: Context, time: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_NOTIFY_TIME, time)
        prefs.apply()
    }

    fun getNotificationHadUnread(context: Context): Boolean {
        // Only the exact string "1" counts as true; an absent key ("") or "0" both give false.
        return if (prefsSetting(context).getString(PREFERENCE_NOTIFY_HADUNREAD, "") == "1") {
            true
        } else {
            false
        }
    }

    fun setNotificationHadUnread(context: Context, had: Boolean) {
        val prefs = prefsSetting(context).edit()
        if (had) {
            // Kept as a string, not a boolean, so reading this key with getBoolean would throw
            // ClassCastException.
            prefs.putString(PREFERENCE_NOTIFY_HADUNREAD, "1")
        } else {
            prefs.putString(PREFERENCE_NOTIFY_HADUNREAD, "0")
        }
        prefs.apply()
    }

    /**
     * Returns 0 when unset; clear() writes 0 explicitly rather than removing the key.
     */
    fun getHuanXinUnreadCount(context: Context): Int {
        return prefsSetting(context).getInt(PREFERENCE_HUANXIN_UNREADCOUNT, 0)
    }

    fun setHuanXinUnreadCount(context: Context, count: Int) {
        val prefs = prefsSetting(context).edit()
        prefs.putInt(PREFERENCE_HUANXIN_UNREADCOUNT, count)
        prefs.apply()
    }

    fun getHasSite(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_HASSITE, "")
    }

    /**
     * A null argument is stored as the text "null", which getHasSite returns unchanged.
     */
    fun setHasSite(context: Context, value: String?) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_HASSITE, value.toString())
        prefs.apply()
    }

    fun getHuanxinSite(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_HUANXIN_SITE, "")
    }

    fun setHuanxinSite(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_HUANXIN_SITE, value)
        prefs.apply()
    }

    fun shouldDisplayGuide(context: Context): Boolean {
        // The guide shows until setDisplayedGuide writes "1"; no method in this object writes any
        // other value, and clear() keeps the key.
        return prefsSetting(context).getString(PREFERENCE_DISPLAYED_GUIDE, "") != "1"
    }

    fun setDisplayedGuide(context: Context) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_DISPLAYED_GUIDE, "1")
        prefs.apply()
    }

    /**
     * Boolean key with a false default, unlike the string-based "1" flags nearby.
     */
    fun getRequiredPermissionStore(context: Context): Boolean {
        return prefsSetting(context).getBoolean(REQUIRED_PERMISSIONS_STORAGE, false)
    }

    fun setRequiredPermissionStore(context: Context, value: Boolean) {
        val prefs = prefsSetting(context).edit()
        prefs.putBoolean(REQUIRED_PERMISSIONS_STORAGE, value)
        prefs.apply()
    }

    fun shouldDisplayPermissionNotify(context: Context): Boolean {
        // Same rule as shouldDisplayGuide: true until "1" is stored, and clear() does not reset
        // it.
        return prefsSetting(context).getString(PREFERENCE_DISPLAYED_PERMISSION_NOTIFY, "") != "1"
    }

    fun setDisplayPermissionNotify(context: Context) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_DISPLAYED_PERMISSION_NOTIFY, "1")
        prefs.apply()
    }

    /**
     * Returns "" until a value is stored; clear() does not touch this key.
     */
    fun getDisplayedPrivateVersion(context: Context): String? {
        return prefsSetting(context).getString(PREFERENCE_DISPLAYED_PRIVATE_VERSION, "")
    }

    fun setDisplayedPrivateVersion(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_DISPLAYED_PRIVATE_VERSION, value)
        prefs.apply()
    }

    fun shouldShowPushChat(context: Context): Boolean {
        // Equivalent to a comparison with "1": true only for the exact string "1", false for "0"
        // or a missing key.
        return if (prefsSetting(context).getString(PREFERENCE_HUANXIN_PUSH, "") == "1") true else false
    }

    fun setShouldShowPushChat(context: Context, should: Boolean) {
        val prefs = prefsSetting(context).edit()
        // Stored as "1" or "0", the same string encoding that shouldShowPushChat compares against.
        if (should) prefs.putString(PREFERENCE_HUANXIN_PUSH, "1")
        else prefs.putString(PREFERENCE_HUANXIN_PUSH, "0")
        prefs.apply()
    }

    // Falls back to a fresh random UUID when none is stored
    fun getUUID(context: Context): String? {
        // An explicitly stored "" is treated the same as a missing key.
        val temp = prefsSetting(context).getString(PREFERENCE_UUID, "")
        // The generated UUID is not saved here, so until setUUID is called, each call returns a
        // different value.
        return if (temp.isNullOrEmpty()) UUID.randomUUID().toString() else temp
    }

    fun setUUID(context: Context, value: String) {
        val prefs = prefsSetting(context).edit()
        prefs.putString(PREFERENCE_UUID, value)
        prefs.apply()
    }

    fun setMaintainPassword(context: Context, siteNo: String, value: String?) {
        val prefs = prefsSetting(context).edit()
        // The key is the prefix plus siteNo, e.g. siteNo "A1" gives
        // "preference_site_maintain_password_A1"; a null password is stored as "".
        prefs.putString(PREFERENCE_SITE_MAINTAIN_PASSWORD_PREFIX + siteNo, value ?: "")
        prefs.apply()
    }

    /**
     * Returns "" for a site whose password was never set; clear() does not remove per-site
     * entries.
     */
    fun getMaintainPassword(context: Context, siteNo: String): String? {
        return prefsSetting(context).getString(
            PREFERENCE_SITE_MAINTAIN_PASSWORD_PREFIX + siteNo,
            ""
        )
    }

    /**
     * Resets login and chat state by writing defaults rather than removing keys. Each setter
     * commits its own apply(), so the reset is fourteen separate asynchronous writes, not one
     * atomic edit. Keys not listed here, such as the UID, UUID, guide and permission flags, photo
     * size and per-site passwords, are kept.
     */
    fun clear(context: Context) {
        // Passes "" rather than null, so the toString conversion in setDisplayName stores an empty
        // string instead of "null".
        setDisplayName(context, "")
        setUserId(context, "")
        setToken(context, "")
        setUserName(context, "")
        setUserPassword(context, "")
        setUserMobile(context, "")
        setCompany(context, "")
        setRongCloudToken(context, "")
        setHasSite(context, "")
        // Calls the private setter directly, since the public setNotificationStartTime only writes
        // the current time.
        setNotificationStartTimeStr(context, "")
        // Writes "0" rather than removing the key; getNotificationHadUnread returns false either
        // way.
        setNotificationHadUnread(context, false)
        setHuanxinSite(context, "")
        // Resets the count to 0 explicitly, matching the value getHuanXinUnreadCount returns for a
        // missing key.
        setHuanXinUnreadCount(context, 0)
        // Stores "0", so shouldShowPushChat returns false after a reset.
        setShouldShowPushChat(context, false)
    }
}
