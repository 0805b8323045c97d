package com.minovan.contact.ui.help

import com.hyphenate.helpdesk.easeui.ui.ChatFragment

/**
 * The helpdesk chat that ChatActivity hosts.
 */
class CustomChatFragment : ChatFragment()
