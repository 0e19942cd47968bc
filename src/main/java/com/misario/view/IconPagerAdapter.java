/*
 * Supplies the page count and each page's icon resource.
 */
package com.misario.view;

public interface IconPagerAdapter {

    int getIconResId(int index);

    int getCount();
}
