/*
 * Supplies a ViewPager with one full-size, center-cropped ImageView per photo of a profile. setup
 * stores the profile and builds items, and assigning items calls notifyDataSetChanged. Each page
 * loads its photo through Picasso, falls back to the photo resolved from the profile itself, and
 * then to a drawable chosen by gender. Because getItemPosition returns POSITION_NONE, the pager
 * rebuilds every page after a data change instead of keeping stale images.
 */
package com.misario.redesign.components.radar

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.misario.AmorettoApplication
import com.misario.core.model.BaseProfileInfo
import com.misario.core.model.Photo
import com.misario.core.model.RadarUser
import com.misario.utils.Utils

class PhotosPagerAdapter : PagerAdapter() {

    var userInfo: BaseProfileInfo? = null

    fun setup(data: RadarUser) {
        setup(data.userInfo)
    }

    fun setup(info: BaseProfileInfo?) {
        userInfo = info
        // An empty list still gets one null page so the placeholder is shown
        items = mutableListOf<Photo?>()
            .apply { info?.photos?.let { addAll(it) } }
            .apply { if (count() == 0) add(null) }
    }

    var items: List<Photo?>? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun getCount(): Int {
        return items?.size ?: 0
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val view = ImageView(collection.context)
        view.scaleType = ImageView.ScaleType.CENTER_CROP

        // If userInfo is null, the ImageView is still added but gets no image.
        userInfo?.let { userInfo ->

            items?.let { items ->

                if (items.count() > 0) {

                    // position stays below getCount, which is items.size, so the index is in
                    // range; the null padding entry is passed through to loadImage, which then
                    // falls back.
                    val photo = items[position]
                    loadImage(view, userInfo, photo)

                } else {

                    val resId = getDefaultResId(userInfo)
                    view.setImageResource(resId)

                }

            } ?: kotlin.run {

                val resId = getDefaultResId(userInfo)
                view.setImageResource(resId)

            }
        }

        collection.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return view
    }

    /**
     * The object returned by instantiateItem is the view itself, so it can be removed directly.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        collection.removeView(view as View)

    }

    private fun getDefaultResId(baseProfileInfo: BaseProfileInfo): Int {
        return Utils.Sex.ofChar(baseProfileInfo.gender).getBigResource()
    }

    /**
     * When both the photo and the profile resolve to null or empty, any pending Picasso request on
     * this view is cancelled, so a late download cannot replace the default drawable.
     */
    fun loadImage(imageView: ImageView, info: BaseProfileInfo, photo: Photo?) {
        val data = Utils.resolvePhoto(photo).let {
            if (TextUtils.isEmpty(it)) {
                Utils.resolvePhoto(info)
            } else {
                it
            }
        }

        if (data.isNullOrEmpty()) {
            AmorettoApplication.picasso.cancelRequest(imageView)
            imageView.setImageDrawable(Utils.getCompatVectorDrawable(imageView.context, getDefaultResId(info)))
        } else {
            AmorettoApplication.picasso.load(data).into(imageView)
        }

    }

    /**
     * Each page is destroyed and recreated on notifyDataSetChanged, so a new profile never shows
     * old pages.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

}
