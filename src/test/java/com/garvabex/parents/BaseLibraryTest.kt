/*
 * Robolectric tests that hand ApiExceptions to ExceptionCheckUtil and record every String posted
 * on the default EventBus, checking both the returned message-and-code pair and which events were
 * posted.
 */
package com.garvabex.parents

import com.garvabex.parents.net.exception.ApiException
import com.garvabex.parents.net.exception.ExceptionCheckUtil
import com.prinevia.popularscience.pages.login.util.setLoginToken
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * 基础库规则: 服务器的登录过期码(119004)经ApiException交给app的IAppActions,
 * app在还存着token时发出"login"事件(mytask_fragment收到后回登录页); 其他服务器错误码不发
 */
@RunWith(RobolectricTestRunner::class)
class BaseLibraryTest {
    /**
     * Each test gets a fresh instance, and the register/unregister pair limits the list to events
     * posted during that test.
     */
    private val events = ArrayList<String>()

    @Subscribe
    fun onMessage(desc: String) {
        events.add(desc)
    }

    @Before
    fun register() {
        EventBus.getDefault().register(this)
    }

    @After
    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    @Test
    fun loginExpiredCodeReachesAppActions() {
        // A stored token is the precondition for the "login" event; the second test stores none
        // and expects no events.
        setLoginToken(RuntimeEnvironment.getApplication(), "t1")
        val result = ExceptionCheckUtil.exceptionCheck(ApiException(ApiException.LOGIN_EXPIRED, "登录过期，请重新登录！"))
        assertEquals("登录过期，请重新登录！" to 119004, result)
        assertEquals(listOf("login"), events)
    }

    @Test
    fun otherServerCodesStayWithTheCaller() {
        // Any code other than the expired-login code should come back unchanged with its message
        // and post nothing.
        val result = ExceptionCheckUtil.exceptionCheck(ApiException(10001, "账号或密码错误"))
        assertEquals("账号或密码错误" to 10001, result)
        assertEquals(emptyList<String>(), events)
    }
}
