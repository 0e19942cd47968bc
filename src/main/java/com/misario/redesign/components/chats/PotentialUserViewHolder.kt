/*
 * Shows one RadarUser as a blurred, circular avatar. bind resolves a photo from the user info and
 * loads it with the application's Picasso instance, or clears the image when no photo exists.
 */
package com.misario.redesign.components.chats

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.misario.AmorettoApplication
import com.misario.R
import com.misario.core.model.RadarUser
import com.misario.utils.BlurTransform
import com.misario.utils.CircleTransform
import com.misario.utils.Utils

import maestro123.pxcomponent.IBindableView

class PotentialUserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), IBindableView<RadarUser> {

    val imageView: ImageView = itemView.findViewById(R.id.image)

    override fun bind(data: RadarUser) {
        val photo = Utils.resolvePhoto(data.userInfo)
        // Cancelling first stops an earlier load for this recycled holder from arriving after the
        // image has been cleared.
        if (photo.isNullOrEmpty()) {
            AmorettoApplication.picasso.cancelRequest(imageView)
            imageView.setImageDrawable(null)
        } else {
            // Picasso applies transforms in the order they are added, so the photo is blurred
            // before the circle crop.
            AmorettoApplication.picasso.load(photo)
                    .transform(BlurTransform(itemView.context))
                    .transform(CircleTransform())
                    .into(imageView)
        }
    }
}
