package com.pelrerix

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Every layout of the app inflates under the app's theme, with the view classes its tags name. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    @Test
    fun everyLayoutInflates() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        val failures = ArrayList<String>()
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }.sorted()
        for (name in names) {
            val id = R.layout::class.java.getField(name).getInt(null)
            try {
                activity.layoutInflater.inflate(id, FrameLayout(activity), false)
            } catch (e: Exception) {
                failures.add("$name: $e")
            }
        }
        assertEquals(100, names.size)
        assertEquals(emptyList<String>(), failures)
    }
}
