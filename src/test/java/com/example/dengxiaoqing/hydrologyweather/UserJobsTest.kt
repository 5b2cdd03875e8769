package com.example.dengxiaoqing.hydrologyweather

import android.content.Intent
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.example.dengxiaoqing.hydrologyweather.Activity.MainActivity
import com.example.dengxiaoqing.hydrologyweather.Activity.User.Activity_CodeRegister
import com.example.dengxiaoqing.hydrologyweather.Activity.User.Activity_Register
import com.example.dengxiaoqing.hydrologyweather.Activity.User.LoginActivity
import com.example.dengxiaoqing.hydrologyweather.CustomView.ProgressButton
import com.example.dengxiaoqing.hydrologyweather.Model.Return
import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.ixtanix.bixin.interfaces.SharedStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.FileReader
import java.time.Duration

/** The server stand-in's data set. */
internal fun serverData(): JsonObject = FileReader("stubs/server/data.json").use { JsonParser.parseReader(it).asJsonObject }

/**
 * Reads a key from the "USERTABLE" store that sign-in writes, such as USERROLEID and TOKEN; an
 * unset key is compared as the empty string.
 */
internal fun stored(key: String): String = SharedStore.getString(MyAppliction.appContext, "USERTABLE", key)

/** Runs [action] and returns the text of the toast it leads to, waiting for server answers. */
internal fun toastAfter(action: () -> Unit): String {
    // The count is taken before the action, so a toast shown earlier in the test cannot end the
    // wait; the text returned is that of the latest toast after the action.
    val before = ShadowToast.shownToastCount()
    action()
    waitFor("a toast") { ShadowToast.shownToastCount() > before }
    return ShadowToast.getTextOfLatestToast()
}

@RunWith(RobolectricTestRunner::class)
class UserJobsTest {
    @get:Rule val app = AppRule()

    @Before
    fun server() {
        TestServer.hydro
    }

    /** LoginActivity opened from logout ("loginout"), so only the tap on [button] signs in, with what is typed. */
    private fun tapSignIn(button: Int, name: String = "", pwd: String = ""): LoginActivity {
        // The "loginout" extra opens the screen as after logout, so it does not sign in by itself.
        // inviteCodeRegistersThisDeviceForLogin builds it without the extra and waits for an
        // automatic login instead.
        val intent = Intent(MyAppliction.appContext, LoginActivity::class.java).putExtra("loginout", "1")
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.edit_username).setText(name)
        login.findViewById<EditText>(R.id.edit_password).setText(pwd)
        login.findViewById<View>(button).performClick()
        // getLastResult becomes non-null once the login answer is handled. The extra half second
        // of main-looper time lets the posted follow-ups (toast, activity start, finish) run
        // before the caller asserts.
        waitFor("login answer") { login.getLastResult() != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        return login
    }

    /** Both the sign-in button and 一键登录. */
    @Test
    fun registeredDeviceSignsInAndUnknownDeviceIsAskedToRegister() {
        // Each pass signs in a freshly registered device, then a never-registered one, so both
        // buttons meet both outcomes. The button id is part of the device name to keep the two
        // registrations apart.
        for (button in listOf(R.id.sign_in_button, R.id.allLoginTv)) {
            val roleId = registerDevice("login-device-$button")
            val login = tapSignIn(button)
            assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
            assertEquals(roleId, stored("USERROLEID"))
            assertTrue(stored("TOKEN").isNotEmpty())
            assertTrue(login.isFinishing)

            setClientId("never-registered-device")
            // Cleared so the latest-toast check below sees only the stranger's answer.
            ShadowToast.reset()
            val stranger = tapSignIn(button)
            assertEquals("请先注册", ShadowToast.getTextOfLatestToast())
            assertNull(shadowOf(stranger).nextStartedActivity)
            assertFalse(stranger.isFinishing)
            assertFalse(loading(stranger))
        }
    }

    /**
     * Reads ProgressButton's private loading field by reflection; a non-null value counts as the
     * button still showing progress.
     */
    private fun loading(login: LoginActivity) =
        ProgressButton::class.java.getDeclaredField("loading").apply { isAccessible = true }.get(login.findViewById(R.id.sign_in_button)) != null

    @Test
    fun loginFailuresShowTheirMessages() {
        val login = Robolectric.buildActivity(LoginActivity::class.java,
                Intent(MyAppliction.appContext, LoginActivity::class.java).putExtra("loginout", "1")).setup().get()
        // Calls the result handler directly. A null result and a result the app refuses give
        // different messages, and neither starts a screen nor stores a role id.
        assertEquals("登录失败", toastAfter { login.handleLoginResult(null) })
        val refused = Gson().fromJson("{\"e\":0,\"o\":\"{'id':'7','tk':'ab'}\"}", Return::class.java)
        assertEquals("登录失败,请使用邀请码注册。", toastAfter { login.handleLoginResult(refused) })
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals("", stored("USERROLEID"))
    }

    @Test
    fun passwordEyeShowsThePasswordAsText() {
        val login = Robolectric.buildActivity(LoginActivity::class.java,
                Intent(MyAppliction.appContext, LoginActivity::class.java).putExtra("loginout", "1")).setup().get()
        val password = login.findViewById<EditText>(R.id.edit_password)
        // An ACTION_UP one pixel inside the right edge and halfway down lands on the eye area,
        // after which the field must hold visible-password text.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, password.width - 1f, password.height / 2f, 0))
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
    }

    private fun Activity_Register.fill(name: String, pwd: String, phone: String, mail: String, nick: String) {
        // Every call sets all five fields, so a value left empty overwrites whatever the previous
        // case typed.
        listOf(R.id.userNameEdit to name, R.id.pwdEdit to pwd, R.id.phoneEdit to phone, R.id.emailEdit to mail,
                R.id.nikeNameEdit to nick).forEach { (id, text) -> findViewById<EditText>(id).setText(text) }
    }

    @Test
    fun registerFormRejectsThenRegisters() {
        val form = Robolectric.buildActivity(Activity_Register::class.java).setup().get()
        assertEquals("请填写账号", toastAfter { form.findViewById<View>(R.id.registerBtn).performClick() })
        assertFalse(form.isFinishing)

        form.fill("jobs-new-user", "secret1", "13812345678", "a@b.cn", "新用户")
        assertEquals("注册成功", toastAfter { form.findViewById<View>(R.id.registerBtn).performClick() })
        assertTrue(form.isFinishing)

        setClientId("unregistered-device")
        // With the device unknown, a wrong password gets the invite-code message and leaves
        // loading. The right password for the account just registered then signs in by name.
        val refused = tapSignIn(R.id.sign_in_button, "jobs-new-user", "wrong-1")
        assertEquals("登录失败,请使用邀请码注册。", ShadowToast.getTextOfLatestToast())
        assertFalse(loading(refused))
        val login = tapSignIn(R.id.sign_in_button, "jobs-new-user", "secret1")
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(stored("USERROLEID").isNotEmpty())
    }

    @Test
    fun registerRulesApplyInOrderAndServerRefusalsShow() {
        val form = Robolectric.buildActivity(Activity_Register::class.java).setup().get()
        // Each case satisfies one more rule than the one before, so the toast names the first rule
        // still broken: a five-digit password trips the six-character minimum, and a ten-digit
        // phone trips the eleven-digit check.
        val cases = listOf(
                listOf("u", "", "", "", "") to "请填写密码",
                listOf("u", "12345", "", "", "") to "密码最小6位",
                listOf("u", "123456", "", "", "") to "请填写手机号",
                listOf("u", "123456", "1381234567", "", "") to "请输入11位手机号",
                listOf("u", "123456", "13812345678", "", "") to "请输入邮箱",
                listOf("u", "123456", "13812345678", "a@b.cn", "") to "请输入昵称")
        for ((f, message) in cases) {
            form.fill(f[0], f[1], f[2], f[3], f[4])
            assertEquals(message, toastAfter { form.findViewById<View>(R.id.registerBtn).performClick() })
        }
        // The first user in the data file already exists on the server, so an otherwise valid form
        // is refused by the server and stays open.
        val taken = serverData()["users"].asJsonArray[0].asJsonObject["userName"].asString
        form.fill(taken, "123456", "13812345678", "a@b.cn", "昵称")
        assertEquals("用户名已存在", toastAfter { form.findViewById<View>(R.id.registerBtn).performClick() })
        assertFalse(form.isFinishing)
    }

    private fun submitCode(form: Activity_CodeRegister, code: String, agreed: Boolean = true): String {
        // The agreement box is set before the code, so both are in place when the button is
        // tapped; the toast text is the result.
        form.findViewById<CheckBox>(R.id.check_prive).isChecked = agreed
        form.findViewById<EditText>(R.id.userNameEdit).setText(code)
        return toastAfter { form.findViewById<View>(R.id.registerBtn).performClick() }
    }

    @Test
    fun inviteCodeRegistersThisDeviceForLogin() {
        // The client id is set before registering, so the invite code binds this device, and the
        // plain LoginActivity below signs it in without a tap.
        setClientId("invited-device")
        val code = serverData()["inviteCodes"].asJsonArray[0].asString
        val form = Robolectric.buildActivity(Activity_CodeRegister::class.java).setup().get()
        assertEquals("注册成功", submitCode(form, code))
        assertTrue(form.isFinishing)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        waitFor("auto login") { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(stored("USERROLEID").isNotEmpty())
    }

    @Test
    fun inviteCodeRules() {
        val form = Robolectric.buildActivity(Activity_CodeRegister::class.java).setup().get()
        val code = serverData()["inviteCodes"].asJsonArray[0].asString
        // The checks come in this order: agreement before an empty code, then an unknown code (the
        // valid one with an extra character), then a valid code on a device already registered.
        assertEquals("请阅读并同意隐私政策", submitCode(form, code, agreed = false))
        assertEquals("请输入邀请码", submitCode(form, ""))
        setClientId("rules-device")
        assertEquals("邀请码无效", submitCode(form, code + "X"))
        registerDevice("rules-device")
        assertEquals("该设备已注册", submitCode(form, code))
        assertFalse(form.isFinishing)
    }
}
