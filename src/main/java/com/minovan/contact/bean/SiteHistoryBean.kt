/*
 * Declares an empty history type with no fields or behavior.
 */
package com.minovan.contact.bean

class SiteHistoryBean
