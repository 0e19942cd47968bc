/*
 * Feeds a ViewPager with one ImageFragment per page, built from a list of Photo items and an
 * optional gender that supplies a fallback image resource.
 */
package com.misario.fragments.image;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.misario.Log;
import com.misario.core.model.Photo;
import com.misario.utils.Utils;

import java.util.AbstractList;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {

    public static final String TAG = "ImagePagerAdapter";

    private AbstractList<Photo> mItems;

    private CharSequence mGender;

    private int mOriginCount;

    public ImagePagerAdapter(FragmentManager fm, AbstractList<Photo> items, int origin_count) {
        super(fm);
        mItems = items;
        mOriginCount = origin_count;
    }

    public ImagePagerAdapter(FragmentManager fm, AbstractList<Photo> items, CharSequence gender, int origin_count) {
        this(fm, items, origin_count);
        mGender = gender;
    }

    @Override
    public int getCount() {
        // The page count is the given origin count, not the list size. When there are no pages but
        // a gender is set, one placeholder page is shown.
        final int count = mItems != null ? mOriginCount : 0;
        return count == 0 && mGender != null ? 1 : count;
    }

    @Override
    public Fragment getItem(int position) {
        Log.e(TAG, "getItem: " + position);
        if (mItems == null || mItems.size() == 0) {
            // An empty list with a gender yields a fragment that shows only the gender's fallback
            // image.
            if (mGender != null) {
                return ImageFragment.create(Utils.Sex.ofChar(mGender).getBigResource());
            }
        }
        // Positions past the loaded list get stub pages: with 3 photos and an origin count of 10,
        // pages 3 to 9 show only progress.
        if (mItems != null && mItems.size() != 0 && position < mItems.size()) {
            Photo photo = mItems.get(position);
            if (mGender != null) {
                return ImageFragment.create(Utils.resolvePhoto(photo), Utils.Sex.ofChar(mGender).getBigResource());
            } else {
                return ImageFragment.create(Utils.resolvePhoto(photo));
            }
        } else {
            return ImageFragment.createStub();
        }
    }
}
