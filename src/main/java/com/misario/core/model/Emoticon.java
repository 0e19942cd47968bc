package com.misario.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of assets/emoticons.json: the text symbols (such as ":)") that are replaced by the
 * emoji written as the two chars first and second.
 */
public class Emoticon {

    @SerializedName("symbols")
    private List<String> mSymbols;
    @SerializedName("first")
    private char mFirst;
    @SerializedName("second")
    private char mSecond;

    public Emoticon() {

    }

    public List<String> getSymbols() {
        return mSymbols;
    }

    public char getFirst() {
        return mFirst;
    }

    public char getSecond() {
        return mSecond;
    }
}
