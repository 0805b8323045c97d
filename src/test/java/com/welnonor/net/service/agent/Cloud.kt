package com.welnonor.net.service.agent

import android.os.Looper
import com.welnonor.net.service.listener.LoginListener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: the alarm-cloud stand-in's login (stubs/servers/things-data.json) and the main looper. */
object Cloud {
    /**
     * Thing ids present in the server data that the login loads.
     */
    const val VIDEO = "ACW-VID-0001"
    const val PANEL = "ACW-PNL-0002"

    /**
     * SDK callbacks are posted to the main looper; nothing reaches listeners until it is idled.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the agent as AlarmManager does and logs in as the data's user; returns what the listener heard. */
    fun login(user: String = "demo", password: String = "demo-pass", port: String = "7700"): List<String> {
        // The agent must be initialized before login.
        ThingsAgent.getInstance().initialize(RuntimeEnvironment.getApplication())
        val heard = Heard()
        ThingsAgent.getInstance().login(user, password, "127.0.0.1", port, heard)
        // Idles so the listener has heard every callback before the list is returned.
        idle()
        return heard
    }

    /**
     * Records callbacks in order; a good login gives exactly "succeed" then "complete".
     */
    class Heard : ArrayList<String>(), LoginListener {
        override fun onSucceed() { add("succeed") }
        override fun onLoginComplete() { add("complete") }
        override fun onFailed(code: Int) { add("failed $code") }
    }
}
