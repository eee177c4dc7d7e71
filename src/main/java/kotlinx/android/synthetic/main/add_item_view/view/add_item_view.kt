// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of layout add_item_view
// (the kotlin-android-extensions compiler plugin is not available to this build).
package kotlinx.android.synthetic.main.add_item_view.view

import android.view.View
import android.widget.TextView
import com.pelrerix.R

val View.add_item_view_btn_add: TextView get() = findViewById(R.id.add_item_view_btn_add)
val View.tvAddBen: View get() = findViewById(R.id.tvAddBen)
