// Hand-written stand-in for the Kotlin Android Extensions synthetic properties of layout cart_finance_layout
// (the kotlin-android-extensions compiler plugin is not available to this build).
package kotlinx.android.synthetic.main.cart_finance_layout.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelrerix.R

val View.cartFinanceRecycle: RecyclerView get() = findViewById(R.id.cartFinanceRecycle)
val View.sub_amount: TextView get() = findViewById(R.id.sub_amount)
val View.grandTotal: TextView get() = findViewById(R.id.grandTotal)
val View.modifyCoupon: TextView get() = findViewById(R.id.modifyCoupon)
val View.applyCouponLay: View get() = findViewById(R.id.applyCouponLay)
