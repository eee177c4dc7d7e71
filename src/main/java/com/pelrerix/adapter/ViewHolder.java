/*
 * Holds a profile text view and a circular profile image, looked up once from an inflated row so
 * that an adapter can fill them on bind.
 */
package com.pelrerix.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrerix.R;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ViewHolder extends RecyclerView.ViewHolder {

    private final TextView tvProfile;
    private final CircleImageView profileImage ;

    public ViewHolder(View view) {
        super(view);

        // A missing id leaves its field null, and the getter returns that null as it is.
        tvProfile = view.findViewById(R.id.tvProfile);
        profileImage = view.findViewById(R.id.profileImage);
    }

    public final CircleImageView getProfileImage() {
        return profileImage;
    }

    public final TextView getTvProfile() {
        return tvProfile;
    }
}
