// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of layout cart_test_layout
// (the kotlin-android-extensions compiler plugin is not available to this build).
package kotlinx.android.synthetic.main.cart_test_layout.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.pelrerix.R

val View.cartTestRecycle: RecyclerView get() = findViewById(R.id.cartTestRecycle)
