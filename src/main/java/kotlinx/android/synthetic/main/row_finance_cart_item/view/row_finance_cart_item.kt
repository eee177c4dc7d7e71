// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of layout row_finance_cart_item
// (the kotlin-android-extensions compiler plugin is not available to this build).
package kotlinx.android.synthetic.main.row_finance_cart_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelrerix.R

val View.imItem: ImageView get() = findViewById(R.id.imItem)
val View.tvItemName: TextView get() = findViewById(R.id.tvItemName)
val View.tvItemCost: TextView get() = findViewById(R.id.tvItemCost)
val View.parentItem: View get() = findViewById(R.id.parentItem)
