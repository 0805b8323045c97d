package com.minovan.contact.bean

/**
 * 详情数据类型
 */
enum class SiteDataType {
    /**
     * All selects every category; the other values select a single category.
     */
    All,        // 全部
    Part,       // 防区
    Output,     // 输出
    AcDevice,   // 门禁
}
