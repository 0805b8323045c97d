package com.minovan.contact.ui.home

/**
 * Request code for results returned to this screen.
 */
private const val OUTPUT_REQUEST_CODE = 1024
