/*
 * Displays a profile's photos in a pager sized to half the screen height, with an "n of total"
 * counter. bind stores the entry and hands its data to the pager adapter. The page listener then
 * reads the stored entry to record the selected photo and refresh the counter.
 */
package com.misario.redesign.components.profile

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.misario.R
import com.misario.core.model.BaseProfileInfo
import com.misario.core.model.UserInfo
import com.misario.redesign.components.radar.PhotosPagerAdapter

import maestro123.pxcomponent.EasyAdapter
import maestro123.pxcomponent.IBindableView

class ImagesViewHolder(adapter: EasyAdapter<*, *>, container: ViewGroup) :
        BaseProfileEntryViewHolder(adapter, container, R.layout.profile_entry_photos),
        IBindableView<ProfileEntry<BaseProfileInfo>> {

    val pager: ViewPager = itemView.findViewById(R.id.view_pager)
    var txtCurrentPhoto: TextView = itemView.findViewById(R.id.txt_current_photo)
    val pagerAdapter = PhotosPagerAdapter()
    var currentEntry: ProfileEntry<BaseProfileInfo>? = null

    init {
        // For example, a 1920 pixel tall screen gives a 960 pixel pager, and the cast drops any
        // fraction.
        pager.layoutParams.height = (itemView.resources.displayMetrics.heightPixels * 0.5f).toInt()
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Only UserInfo data records the active photo. Before the first bind, the entry is
            // null and only the counter changes.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                (currentEntry?.data as? UserInfo)?.setActivePhoto(position)
                txtCurrentPhoto.text = itemView.context.getString(R.string.of, position + 1, pagerAdapter.count)
            }
        })
        pager.adapter = pagerAdapter
    }

    override fun bind(data: ProfileEntry<BaseProfileInfo>) {
        currentEntry = data
        pagerAdapter.setup(data.data)
        // Pages are zero-based, so page 0 of 4 photos passes 1 and 4 to the string.
        txtCurrentPhoto.text = itemView.context.getString(R.string.of, pager.currentItem + 1, pagerAdapter.count)
        // With no photos the counter would read 1 of 0, so it is hidden.
        txtCurrentPhoto.visibility = if (pagerAdapter.count == 0) View.GONE else View.VISIBLE
    }

}
