/*
 * Base for list items that get their layout id from a SiteCellTypeFactory.
 */
package com.minovan.contact.bean

// 可被访问的类定义, 抽象类
abstract class SiteCellVisitable {

    abstract fun cellId(typeFactory: SiteCellTypeFactory): Int
}
