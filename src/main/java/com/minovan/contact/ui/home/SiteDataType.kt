/*
 * Four constants whose ordinals follow declaration order, from All at 0 to AcDevice at 3.
 */
package com.minovan.contact.ui.home

/**
 * 站点数据类型
 */
enum class SiteDataType{
    All,
    Part,
    Output,
    AcDevice
}
