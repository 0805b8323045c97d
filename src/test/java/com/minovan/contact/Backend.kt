package com.minovan.contact

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import backend.BackendServer
import com.minovan.contact.bean.UserBean
import com.minovan.contact.util.NetworkCallback
import com.minovan.contact.util.OkHttpClientUtil
import com.minovan.contact.util.SharedPrefs
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helpers: a fresh backend stand-in the app points at, and waiting for the app's replies. */
object Backend {
    /**
     * Activities currently resumed, kept across tests since Backend is one object.
     */
    private val resumed = LinkedHashSet<Activity>()

    fun start(): BackendServer = BackendServer.start(0).also {
        // Set before any screen starts, so the app points at this server.
        System.setProperty("contact.domain", it.url())
        System.setProperty("contact.helpdesk", "http://127.0.0.1:${it.port()}")
        // Drops activities a previous test left here.
        resumed.clear()
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) { resumed += activity }
            override fun onActivityPaused(activity: Activity) { resumed -= activity }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Leaves the screens the test left open, so that their status polls end with it, then stops the server. */
    fun stop(server: BackendServer) {
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Pause then stop, as the framework orders them; destroyed activities are skipped.
        resumed.filterNot { it.isDestroyed }.forEach { instrumentation.callActivityOnPause(it); instrumentation.callActivityOnStop(it) }
        server.stop()
    }

    /** Signs the app in as a seeded user with its ready token, storing the session as a login does. */
    fun signIn(server: BackendServer, userName: String) {
        val app = RuntimeEnvironment.getApplication()
        // Read under the server's lock, the one heldReply holds to delay replies; throws if no
        // seeded user has that name.
        val user = synchronized(server) { server.state().getAsJsonArray("users").map { it.asJsonObject }.first { it["userName"].asString == userName } }
        SharedPrefs.setToken(app, "token-$userName")
        UserBean.saveSharedPrefsJson(app, JSONObject().put("user", JSONObject(user.toString())))
    }

    /** Runs the main looper until cond holds; network replies arrive on OkHttp's threads. */
    fun waitUntil(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs what OkHttp threads posted to the main thread before cond is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            // Checked after cond, so a last-moment success still counts.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs trigger while the server holds its replies, then waits, without running the main looper, until a reply posts to it. */
    fun heldReply(server: BackendServer, trigger: () -> Unit) {
        // The lock keeps the server from replying until trigger and its main-thread work are done.
        synchronized(server) { trigger(); shadowOf(Looper.getMainLooper()).idle() }
        val end = System.currentTimeMillis() + 15000
        // isIdle turns false once a reply posts a task; that task is left for the test to run.
        while (shadowOf(Looper.getMainLooper()).isIdle) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(5) }
    }

    /** The class name of the next activity the activity started, waiting for it. */
    fun nextStarted(activity: Activity): String {
        var name: String? = null
        // Robolectric's nextStartedActivity removes the intent it returns, so a second call sees
        // the next one.
        waitUntil { name = shadowOf(activity).nextStartedActivity?.component?.className; name != null }
        return name!!
    }

    /** A site as the logged-in user's app gets it (/site/detail "detail"): the JSON the site screens take as "site". */
    fun site(siteNo: String): String {
        var json: String? = null
        OkHttpClientUtil.getSiteDetail(RuntimeEnvironment.getApplication(), siteNo, object : NetworkCallback {
            override fun onNetworkSuccess(url: String, data: JSONObject) { json = data.getJSONObject("detail").toString() }
            // A failure gives "", ending the wait instead of timing out.
            override fun onNetworkFail(url: String, msg: String, code: Int) { json = "" }
        })
        waitUntil { json != null }
        return json!!
    }

    /** The text views under a view, shown or not. */
    fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }
}
