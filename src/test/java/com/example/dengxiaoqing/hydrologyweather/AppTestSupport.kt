package com.example.dengxiaoqing.hydrologyweather

import android.os.Looper
import android.provider.Settings
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.manager.RequestManagerRetriever
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.ixtanix.bixin.interfaces.RetrofitClient
import com.ixtanix.bixin.interfaces.SharedStore
import io.reactivex.Scheduler
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import server.HydroServer
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/** The server stand-in, started once per test JVM sandbox, and the app pointed at it. */
object TestServer {
    val hydro: HydroServer by lazy {
        HydroServer().also { System.setProperty("hydro.server", it.start()) }
    }
}

/** The hour data.json's first value stands for: the hour the server started in. */
fun baseHour(): Long {
    val rain = HydroServer::class.java.getDeclaredField("rain").apply { isAccessible = true }.get(TestServer.hydro)
    return rain.javaClass.getDeclaredField("baseHour").apply { isAccessible = true }.getLong(rain)
}

/** Runs the main looper until [done] holds, as network answers arrive on other threads. */
fun waitFor(what: String, timeoutMs: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Sets the device id that the app logs in and registers with. */
fun setClientId(clientId: String) {
    Settings.Secure.putString(MyAppliction.appContext.contentResolver, Settings.Secure.ANDROID_ID, clientId)
}

/** Gives this device a client id the server knows, and returns its role id. */
fun registerDevice(clientId: String = "device-1"): String {
    setClientId(clientId)
    return TestServer.hydro.registerClient(clientId)
}

/** Stores a login as LoginActivity does, with a fresh token from the server. */
fun signIn(clientId: String = "device-1"): String {
    val roleId = registerDevice(clientId)
    SharedStore.putString(MyAppliction.appContext, "USERTABLE", "USERROLEID", roleId)
    SharedStore.putString(MyAppliction.appContext, "USERTABLE", "TOKEN", TestServer.hydro.issueToken(roleId))
    return roleId
}

/**
 * Each test is an app start of its own: it gets a new Glide, and the work it started (io tasks, server
 * calls, image loads) lands within it, so none is dropped when Robolectric clears the main looper or
 * delivered into the next test. Every test class holds one: `@get:Rule val app = AppRule()`.
 */
class AppRule : ExternalResource() {
    override fun before() {
        newGlide()
        RxJavaPlugins.setIoSchedulerHandler { IoWork.scheduler }
    }

    override fun after() = settle()
}

/** Waits until the app's io tasks, server calls and image loads have finished and their answers have run on the main looper. */
fun settle() {
    val http = (RetrofitClient.getRetrofit().callFactory() as OkHttpClient).dispatcher()
    waitFor("the app's unfinished work", 30000) {
        IoWork.unfinished.get() == 0 && http.runningCallsCount() + http.queuedCallsCount() == 0 &&
            glideJobs() == 0 && shadowOf(Looper.getMainLooper()).isIdle
    }
}

/** Schedulers.io() on threads that count the tasks not yet run to their end. */
private object IoWork {
    val unfinished = AtomicInteger()
    private val threads = Executors.newCachedThreadPool { Thread(it, "app-io").apply { isDaemon = true } }
    val scheduler: Scheduler = Schedulers.from(Executor { task ->
        unfinished.incrementAndGet()
        threads.execute { try { task.run() } finally { unfinished.decrementAndGet() } }
    })
}

/** Glide 3 keeps one instance (its app, caches and threads) per process; a new app start gets a new one. */
private fun newGlide() {
    val old = field(Glide::class.java, null, "glide") ?: return
    val engine = field(Glide::class.java, old, "engine")!!
    val jobs = field(engine.javaClass, engine, "engineJobFactory")!!
    for (name in listOf("diskCacheService", "sourceService")) (field(jobs.javaClass, jobs, name) as ExecutorService).shutdown()
    clear(Glide::class.java, null, "glide")
    clear(DiskLruCacheWrapper::class.java, null, "wrapper")
    clear(RequestManagerRetriever::class.java, RequestManagerRetriever.get(), "applicationManager")
}

/** Image loads Glide has started and not yet delivered. */
private fun glideJobs(): Int {
    val glide = field(Glide::class.java, null, "glide") ?: return 0
    val engine = field(Glide::class.java, glide, "engine")!!
    return (field(engine.javaClass, engine, "jobs") as Map<*, *>).size
}

private fun field(type: Class<*>, owner: Any?, name: String): Any? = type.getDeclaredField(name).apply { isAccessible = true }.get(owner)

private fun clear(type: Class<*>, owner: Any?, name: String) = type.getDeclaredField(name).apply { isAccessible = true }.set(owner, null)
