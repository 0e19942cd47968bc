/*
 * Binds one radar user to a card: the name-and-age title, either a gender-specific super-liked
 * label or a super-like button, the photo count, the card shade, and a vertical photo pager with
 * its page indicator. The page-change listener writes the selected page back into the bound user's
 * info, so the shown photo is kept with the data and not only in the view. Taps on the pager go
 * through a gesture detector that turns confirmed single taps into pager clicks without consuming
 * the touch, so swiping keeps working. Super-like button clicks hand this holder to the callback
 * given in the constructor.
 */
package com.misario.redesign.components.radar

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.misario.R
import com.misario.core.model.RadarUser
import com.misario.core.model.UserInfo
import com.misario.redesign.utils.VerticalViewPager
import com.misario.utils.CountBuilder
import com.misario.utils.TouchScaleListener
import com.misario.utils.Utils
import com.misario.view.CirclePageIndicator

import maestro123.pxcomponent.IBindableView

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan

class RadarItemViewHolder(itemView: View, superLikeClick: (RadarItemViewHolder) -> Unit) :
    RecyclerView.ViewHolder(itemView), IBindableView<RadarUser> {

    val txtTitle: TextView = itemView.findViewById(R.id.txt_title)
    val pager: VerticalViewPager = itemView.findViewById(R.id.view_pager)
    val pagerIndicator: CirclePageIndicator = itemView.findViewById(R.id.view_pager_indicator)
    val radarBackoground: View = itemView.findViewById(R.id.shadow_background)

    val txtSuperLiked: TextView = itemView.findViewById(R.id.txt_super_liked)
    val txtPhotosCount: TextView = itemView.findViewById(R.id.txt_photos_count)
    val superLikedParent: View = itemView.findViewById(R.id.super_like_image_parent)
    val pagerAdapter: PhotosPagerAdapter = PhotosPagerAdapter()

    private val tapGestureDetector: GestureDetector = GestureDetector(itemView.context,
                                                                      TapGestureListener())

    /**
     * Null until the first bind; the page listener reads it at event time, so a recycled holder
     * updates the user it currently shows.
     */
    var currentData: RadarUser? = null

    init {

        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                currentData?.let {

                    it.userInfo.activePhoto = position
                }
            }
        })

        superLikedParent.setOnTouchListener(TouchScaleListener())
        superLikedParent.setOnClickListener({
                                                superLikeClick(this@RadarItemViewHolder)
                                            })
        // Returning false lets the pager still receive every event and scroll; the detector only
        // observes the stream.
        pager.setOnTouchListener({ _, event ->
                                     tapGestureDetector.onTouchEvent(event)
                                     false
                                 }) // do not consume
        pager.setAdapter(pagerAdapter)
    }

    override fun bind(data: RadarUser) {

        // Kept so the pager position is reset only when the holder switches to a different user.
        val previousData = currentData
        currentData = data

        val userInfo = data.userInfo

        txtTitle.setText(buildTitle(userInfo))

        // Super-liked users get the label and lose the button; all others get the button and no
        // label.
        if (userInfo.isSuperlike) {
            txtSuperLiked.setVisibility(View.VISIBLE)
            val sex = Utils.Sex.ofChar(userInfo.gender)
            txtSuperLiked.setText(sex.superLikeTextResource)
            superLikedParent.setVisibility(View.GONE)
        } else {
            txtSuperLiked.setVisibility(View.GONE)
            superLikedParent.setVisibility(View.VISIBLE)
        }

        // The count is shown only for at least one photo; null and empty lists both hide it.
        if (userInfo.photos != null && userInfo.photos.isNotEmpty()) {

            txtPhotosCount.text = CountBuilder.PHOTOS_HOLDER.getFormattedString(itemView.context,
                                                                                userInfo.photos.size.toLong())
            txtPhotosCount.visibility = View.VISIBLE

        } else {

            txtPhotosCount.visibility = View.GONE
        }

        radarBackoground.setBackgroundResource(if (userInfo.isSuperlike) R.drawable.bg_radar_card_shade_super_like
                                               else R.drawable.bg_radar_card_shade)

        pagerAdapter.setup(data)
        // The page is reset only when both hashes are known and differ, so rebinding the same user
        // keeps the selected photo, and a holder's first bind never resets.
        if (previousData != null && previousData.hash != null && previousData.hash != data.hash) {

            pager.setCurrentItem(0, false)
        }

        // Reattached after the adapter is set up so the dots match the current photo count.
        pagerIndicator.setViewPager(pager)
    }

    private fun buildTitle(user: UserInfo): CharSequence {

        val builder = SpannableStringBuilder()

        builder.append(user.name)
        // Marks where the span begins, so only ", age" gets the loaded typeface while the name
        // keeps the view's own font.
        val start = builder.length

        builder.append(", ").append(user.age.toString())

        val typeface = Typeface.createFromAsset(itemView.context.assets, "fonts/OpenSans-Regular.ttf")

        builder.setSpan(CalligraphyTypefaceSpan(typeface), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return builder
    }

    /**
     * onSingleTapConfirmed fires only when the tap is not the start of a double tap, so only a
     * confirmed single tap is turned into a pager click.
     */
    private inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            pager.performClick()
            return super.onSingleTapConfirmed(e)
        }
    }
}
