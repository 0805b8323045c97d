/*
 * Holds app-wide compile-time constants in one singleton object: boolean switches, a base API
 * address, a group of opaque string values, an identifier prefix and a web host address.
 */
package com.minovan.contact

object GlobalVar {

    //公共信息
    const val HUANXIN_DEV = false

    /**
     * As const val, these flags are inlined into the code that reads them at compile time, so
     * changing one takes effect only once that code is recompiled.
     */
    const val Timer_Open = true
    const val Alarm_Debug = false
    const val Alarm_Mock = false
    const val Alarm_Token = true
    /**
     * Ends without a trailing slash while host_web ends with one, so paths joined onto each must
     * account for the difference.
     */
    const val domain = "https://mvpapi.vendor.example/app/api"

    /**
     * Opaque values that nothing in this object interprets; they must be kept exactly as written.
     */
    const val HHH_AAA = "qaaWfgToTiRG2fohRJhbi/V1QfGZuxuA049Pbpfknyuq1MRXlhDMO0b4XXGSEQBd"
    const val HHH_AAA1 = "qaaWfgToTiRG2fohRJhbi5qf9RmV4dApIe4mFcnV3DU="
    const val HHH_AAA2 = "+AYLXO2VpEnsvxAT4dnSoDAneRPBB1fPoKxXNK31p1k="
    const val HHH_MMM = "qgxGoIAsYp3vNUPtSRCq+QIKxiHlkeyxHVh0aab++XU="
    const val HHH_CCC = "s4/bEXN8iZWiT6abJXIdiw=="
    const val HHH_PPP = "4DtrWX0lcaogYZnxneslRw=="
    const val RRRCCC_AAA = "jz0tvIF6M+NvW8I7f+wHHQ=="
    const val MMM_AAA = "Dhk3V4Cfeop/qOFTJtXCVHpf5/wxQzgWpwshM0d7SWg="
    const val MMM_KKK = "1rLcgCpFeyE3DmBnPPb7oQ=="
    const val WWW_AAA = "IFZZIronE3+NVzAemaouDCqCF4Kvzo2w1O7WFKefdDc="
    const val WWW_CCC = "4ta1WoO5bR55UNfWw5TPxg=="
    const val WWW_TTT = "S4Z4I1A65UGXqd2/YM8wEpVWzAMC+W0fHjot/E4jWa0="
    const val WWW_SSS = "FO6jkmhPSbsLSEPNwM3zbQaRpTv8SCsQi2dYE/f0fxean/UZleHQKSHuJhXJ1dw1"
    const val OOO_AAA = "mZcvHciizDESXcGsIhybEPdBLaliNWljrY6NZJwQUF+an/UZleHQKSHuJhXJ1dw1"
    const val OOO_SSS = "mLgXyLfllyHoFHaaLvFpFW1ALbnkwLTln5/oEEAy8nCan/UZleHQKSHuJhXJ1dw1"
    /**
     * Ends in an underscore, so a value appended to it needs no separator of its own.
     */
    const val Third_AppId_Prifix = "minovan_app_user_"


    const val host_web = "https://scp.vendor.example/"
}
