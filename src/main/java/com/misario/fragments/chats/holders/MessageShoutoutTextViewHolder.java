/*
 * Text bubble variant for shoutout messages: it adds a title, an icon and two quotation-mark
 * images, and recolors them each time the base text holder sets its colors.
 */
package com.misario.fragments.chats.holders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.misario.R;

public class MessageShoutoutTextViewHolder extends MessageTextViewHolder {

    private ImageView mImage, mQuotationLeft, mQuotationRight;
    private TextView txtTitle;

    public MessageShoutoutTextViewHolder(View v, FragmentManager fragmentManager, int type) {
        super(v, fragmentManager, type);
        mImage = v.findViewById(R.id.from_shoutout_icon);
        txtTitle = v.findViewById(R.id.from_shoutout_title);
        mQuotationLeft = v.findViewById(R.id.quotation_left);
        mQuotationRight = v.findViewById(R.id.quotation_right);
    }

    @Override
    protected void setTextColor(int date, int textColor) {
        super.setTextColor(date, textColor);
        txtTitle.setTextColor(date);
        mImage.setColorFilter(date, PorterDuff.Mode.SRC_IN);

        int qColor = Color.parseColor(isReceived() ? "#3a79d2" : "#ffffff");
        mQuotationLeft.getDrawable().setColorFilter(qColor, PorterDuff.Mode.SRC_IN);
        mQuotationRight.getDrawable().setColorFilter(qColor, PorterDuff.Mode.SRC_IN);
    }

}
