// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of layout row_cart_test_item
// (the kotlin-android-extensions compiler plugin is not available to this build).
package kotlinx.android.synthetic.main.row_cart_test_item.view

import android.view.View
import android.widget.TextView
import com.pelrerix.R

val View.tvTestName: TextView get() = findViewById(R.id.tvTestName)
val View.tvTestCost: TextView get() = findViewById(R.id.tvTestCost)
val View.tvTestFinalCost: TextView get() = findViewById(R.id.tvTestFinalCost)
val View.tvRemove: View get() = findViewById(R.id.tvRemove)
val View.parentLayTest: View get() = findViewById(R.id.parentLayTest)
val View.cell_type_view_desc: View get() = findViewById(R.id.cell_type_view_desc)
val View.cell_type_7_txt_desc: TextView get() = findViewById(R.id.cell_type_7_txt_desc)
