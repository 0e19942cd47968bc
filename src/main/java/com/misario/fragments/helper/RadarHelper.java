/*
 * Decides whether a like, dislike, super like or undo on a radar user must be held back. The first
 * use of an action shows its introduction dialog and blocks the action. Later uses block only when
 * points run short, and then trigger the out-of-points notice. Both isBlocked overloads are
 * synchronized static, so they serialize on the class lock.
 */
package com.misario.fragments.helper;

import androidx.fragment.app.FragmentManager;

import com.misario.core.Amr;
import com.misario.core.model.RadarUser;
import com.misario.core.model.UserInfo;
import com.misario.fragments.dialogs.FirstTimeDislikeDialog;
import com.misario.fragments.dialogs.FirstTimeLikeDialog;
import com.misario.fragments.dialogs.FirstTimeSuperLikeDialog;
import com.misario.fragments.dialogs.FirstTimeUndoDialog;
import com.misario.utils.Utils;

public class RadarHelper {

    /**
     * A null radar user counts as blocked, with no dialog shown and no points check made.
     */
    public synchronized static boolean isBlocked(FragmentManager fm, RadarUser radarUser, Amr.PointsAction pointsAction) {
        if (radarUser == null) {
            return true;
        }
        return isBlocked(fm, radarUser.getUserInfo(), pointsAction);
    }


    public static synchronized boolean isBlocked(FragmentManager fm, UserInfo userInfo, Amr.PointsAction pointsAction) {

        // The first-time check takes priority, so points are not examined on that call even if
        // they would suffice. An action value that the switch does not list shows no dialog but
        // still returns true.
        if (Amr.get().isFirstTimeAction(pointsAction)) {
            switch (pointsAction) {
                case Like:
                    Utils.showDialogSafety(FirstTimeLikeDialog.create(userInfo.getName()), fm, FirstTimeLikeDialog.TAG);
                    break;
                case Dislike:
                    Utils.showDialogSafety(FirstTimeDislikeDialog.create(userInfo.getName()), fm, FirstTimeDislikeDialog.TAG);
                    break;
                case SuperLike:
                    Utils.showDialogSafety(FirstTimeSuperLikeDialog.create(userInfo.getName()), fm, FirstTimeSuperLikeDialog.TAG);
                    break;
                case Undo:
                    Utils.showDialogSafety(FirstTimeUndoDialog.create(), fm, FirstTimeUndoDialog.TAG);
                    break;
            }

            return true;

        } else {
            return isBlockedByPoints(userInfo, pointsAction);
        }
    }

    /**
     * Returns true and fires Amr's out-of-points notification when points fall short; otherwise
     * returns false with no side effect.
     */
    public static boolean isBlockedByPoints(UserInfo userInfo, Amr.PointsAction pointsAction) {
        if (!Amr.get().isEnoughPoints(pointsAction)) {
            Amr.get().notifyOutOfPoints(userInfo, pointsAction);
            return true;
        }
        return false;
    }

}
