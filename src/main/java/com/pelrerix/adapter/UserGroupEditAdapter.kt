/*
 * Binds UserGroup.Message entries to selectable cards in row_item_change_user, showing each user's
 * name, initials, an optional gender and age label and a colour scheme that marks the master user.
 * onBindViewHolder derives all of this per row and resets the check icon. A card click reports the
 * row's position to the OnItemClickListener. The list is held by reference and read on every count
 * and bind.
 */
package com.pelrerix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pelrerix.R
import com.pelrerix.misc.Utility
import com.pelrerix.model.UserGroup

class UserGroupEditAdapter(
        mContext: Context,
        tagItems: List<UserGroup.Message>,
        listener: OnItemClickListener
) : RecyclerView.Adapter<UserGroupEditAdapter.ViewHolder>() {

    private val aTagItems: List<UserGroup.Message>
    private val aContext: Context
    private val listener: OnItemClickListener


    override fun getItemCount(): Int {
        return aTagItems.size
    }

    init {
        this.aTagItems = tagItems
        this.aContext = mContext
        this.listener = listener
    }

    override fun onBindViewHolder(holder: UserGroupEditAdapter.ViewHolder, position: Int) {
        val user = aTagItems[holder.adapterPosition]

        holder.tvName.text = user.name
        // Hidden on every bind so that a check icon set by an earlier click does not carry over to
        // a recycled holder.
        holder.ivCheck.visibility = View.INVISIBLE
        // set when the user has a valid date of birth
        var hasValidDob = true
        // Initials come from the first two whitespace-separated words: "first second third" gives
        // "fs", and a single word gives its first letter. Any exception here is printed and
        // binding continues.
        try {
            val name = user.name.trim()
            val arrKeys: List<String> = name.split("\\s+".toRegex())
            if (arrKeys.size > 1) {
                holder.tvProfile.text =
                        String.format(arrKeys[0].substring(0, 1) + arrKeys[1].substring(0, 1))
            } else {
                holder.tvProfile.text = String.format(arrKeys[0].substring(0, 1))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        var isGender = false
        // Only "m" or "f", in either case, count as a gender. The label shows the stored value
        // unchanged.
        if (user.gender != null) {
            if (user.gender.equals("m", true) || user.gender.equals("f", true))
                isGender = true
        }
        // A missing dob, or one that Utility.isValidDate rejects for the yyyy-MM-dd pattern,
        // clears hasValidDob.
        if (user.dob != null) {

            if (!Utility.isValidDate(user.dob!!, "yyyy-MM-dd"))
                hasValidDob = false
        } else {
            hasValidDob = false
        }
        // This condition is the same as !(hasValidDob && isGender). The label shows only with
        // both a valid dob and a recognised gender, e.g. gender "F" and an age of 30 give "F, 30
        // Yrs".
        if ((!hasValidDob && !isGender) || (!hasValidDob && isGender) || (hasValidDob && !isGender)) {
            holder.tvUserGender.visibility = View.GONE
        } else {
            var userDet =
                    user.gender + ", " + Utility.getAgeFromDateString(
                            user.dob,
                            "yyyy-MM-dd"
                    ) + " Yrs"
            holder.tvUserGender.text = String.format(userDet)
            holder.tvUserGender.visibility = View.VISIBLE
        }

        // The click reads adapterPosition at click time rather than the bound position. It passes
        // that position as text, e.g. "2" for the third row, even though the parameter is named
        // tagName.
        holder.parent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                holder.ivCheck.setImageResource(R.drawable.check_box)
                listener.onItemClick(holder.adapterPosition.toString())
            }
        })


        // is_master must be non-null. Both branches set the card colour, the initials colour and
        // the initials background, so a recycled holder shows no leftover scheme.
        if (user.is_master!!) {
            holder.parent.setCardBackgroundColor(
                    ContextCompat.getColor(
                            aContext,
                            R.color.change_user_bg
                    )
            )
            holder.tvProfile.setTextColor(ContextCompat.getColor(aContext, R.color.white))
            holder.tvProfile.setBackgroundResource(R.drawable.circleetextprofile_unchanged)
        } else {
            holder.parent.setCardBackgroundColor(
                    ContextCompat.getColor(
                            aContext,
                            R.color.white
                    )
            )
            holder.tvProfile.setTextColor(ContextCompat.getColor(aContext, R.color.change_user_unselected_bg))
            holder.tvProfile.setBackgroundResource(R.drawable.circleetextprofile_change)
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserGroupEditAdapter.ViewHolder {
        val view: View =
                LayoutInflater.from(aContext).inflate(R.layout.row_item_change_user, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var tvName: TextView = view.findViewById(R.id.tvName)
        var tvUserGender: TextView = view.findViewById(R.id.tvUserGender)
        var ivCheck: ImageView = view.findViewById(R.id.imageCheck)
        var parent: CardView = view.findViewById(R.id.parentLay)
        var tvProfile: TextView = view.findViewById(R.id.tvProfile)


    }

    interface OnItemClickListener {
        fun onItemClick(tagName: String)
    }

}
