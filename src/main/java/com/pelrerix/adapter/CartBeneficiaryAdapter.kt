/*
 * Binds a RecyclerView of cart beneficiaries. Each row shows either a profile picture loaded by
 * Glide or, when there is no picture URL, the name's initials on a circle. Every bind repaints the
 * circle's GradientDrawable with a color from Utility.generateRandomColor, so a row's color can
 * change whenever it is rebound.
 */
package com.pelrerix.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pelrerix.R
import com.pelrerix.misc.Utility
import com.pelrerix.model.UserGroup

class CartBeneficiaryAdapter(val items: List<UserGroup.Message>, val context: Context) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.row_cart_beneficiary, parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Reads the item by the holder's adapter position rather than by the position argument.
        val data: UserGroup.Message = items[holder.adapterPosition]
        val name: String = data.name
        // Splits the trimmed name on runs of whitespace, so "ab  cd " gives initials "ac" from the
        // first two pieces.
        val separated = name.trim().split("\\s+".toRegex())
        (holder.tvProfile.background as GradientDrawable).setColor(Utility.generateRandomColor())
        // A picture is used only for a non-null, non-empty URL. The placeholder and the error
        // drawable are the same profile icon.
        if (data.profile_pic != null && data.profile_pic!!.isNotEmpty()) {


            Glide.with(context).load(data.profile_pic).apply(
                RequestOptions().placeholder(R.drawable.profile_icon).error(R.drawable.profile_icon)
            ).into(holder.profileImage)
            holder.profileImage.visibility = View.VISIBLE
            holder.tvProfile.visibility = View.INVISIBLE
        } else {
            // Exactly one of the two views is visible in either branch.
            holder.profileImage.visibility = View.INVISIBLE
            holder.tvProfile.visibility = View.VISIBLE

            if (separated.size > 1) {
                holder.tvProfile.text = String.format(
                    separated[0].substring(0, 1) + separated[1].substring(
                        0,
                        1
                    )
                )

            } else {
                // A blank name splits to a single empty piece, so substring(0, 1) throws. The
                // catch then leaves whatever text the recycled view already held.
                try {
                    holder.tvProfile.text = String.format(separated[0].substring(0, 1))
                } catch (e: Exception) {

                }

            }
        }
    }

}
