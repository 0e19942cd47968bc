/*
 * Extends RadarUser with the result of a vote on that user: the points action taken, plus
 * confirmed, match and restored flags. The table is declared with trackInsertTime set, and the
 * three flag columns default to false.
 */
package com.misario.core.model;

import com.misario.core.Amr;

import maestro.fastline.data.annotations.JsonKey;
import maestro.fastline.data.annotations.SqlColumn;
import maestro.fastline.data.annotations.SqlTable;

@SqlTable(trackInsertTime = true)
public class VotedUser extends RadarUser {

    @SqlColumn("voteAction")
    private Amr.PointsAction action;
    /**
     * No column name is given here, unlike the other fields, so the annotation processor decides
     * the name.
     */
    @SqlColumn(defaultValue = "false")
    private boolean isConfirmed;
    /**
     * The match flag is mapped to "is_match" for SQL and for both JSON annotation packages, so the
     * stored and parsed data use one key.
     */
    @SqlColumn(value = "is_match", defaultValue = "false")
    @JsonKey("is_match")
    @maestro.fastline.data.jsonone.JsonKey("is_match")
    private boolean isMatch;
    @SqlColumn(value = "restored", defaultValue = "false")
    private boolean isRestored;

    public VotedUser() {
    }

    public void setAction(Amr.PointsAction action) {
        this.action = action;
    }

    public Amr.PointsAction getAction() {
        return action;
    }

    public void setConfirmed(boolean confirmed) {
        isConfirmed = confirmed;
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public void setRestored(boolean restored) {
        isRestored = restored;
    }

    public boolean isRestored() {
        return isRestored;
    }

    public void setMatch(boolean match) {
        isMatch = match;
    }

    public boolean isMatch() {
        return isMatch;
    }
}
