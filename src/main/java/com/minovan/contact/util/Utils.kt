package com.minovan.contact.util

/**
 * Shared top-level flag that any caller can set.
 */
var showingUserInvalidDialog = false
