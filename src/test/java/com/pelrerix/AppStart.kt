package com.pelrerix

import android.app.Activity
import com.pelrerix.activity.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * The start (README): runs the app from its launcher, SplashActivity, in Robolectric against the replacement server,
 * follows the screens the app starts by itself, and prints the screen it reached with its visible texts.
 */
object AppStart {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartRun : AppTestBase() {
    @Test
    fun run() {
        var activity: Activity = launch(SplashActivity::class.java)
        while (true) {
            val next = try { nextStarted(4000) } catch (e: AssertionError) { break }
            // requests to the system (a permission dialog) are not screens of the app
            if (next.component != null) activity = launch(next)
        }
        idleFor(1000)
        println("Screen reached: " + activity.javaClass.name)
        visibleTexts(activity).forEach { println("  " + it) }
    }
}
