package com.misario.core;

import com.misario.core.model.MePlan;
import com.misario.core.model.MeStats;

import java.util.concurrent.atomic.AtomicBoolean;

class Amr$10 implements Amr.IfProfileStatsExists {
	final Amr	 amr;
	final Amr.PointsAction	 action;
	final AtomicBoolean	 enough;

	Amr$10(Amr outer, Amr.PointsAction pointsAction,
			AtomicBoolean enoughFlag) {
		amr = outer;
		action = pointsAction;
		enough = enoughFlag;
	}

	@Override
	public void exists(MeStats meStats) {
		// With no current plan, or an unlisted action, the flag keeps the caller's value.
		MePlan plan = meStats.getCurrentPoints();
		if (plan != null) {
			switch (action) {
			case Like:
				// Allowed if unlimited or at least one remains: a count of 1 gives 0 >= 0, a count
				// of 0 gives -1.
				enough.set(plan.isLikesUnlimited()
						|| plan.getLikesInt() - 1 >= 0 ? true : false);
				return;
			case SuperLike:
				enough.set(plan.isSuperlikesUnlimited()
						|| plan.getSuperlikesInt() - 1 >= 0 ? true : false);
				return;
			case Dislike:
				enough.set(plan.isDislikeUnlimited()
						|| plan.getDislikesInt() - 1 >= 0 ? true : false);
				return;
			case Undo:
				enough.set(plan.isRevotesUnlimited()
						|| plan.getRevotesInt() - 1 >= 0 ? true : false);
				return;
			case Shoutout:
				enough.set(plan.isShoutoutsUnlimited()
						|| plan.getShoutoutsInt() - 1 >= 0 ? true : false);
				return;
			default:
				break;
			}
		}
	}

	@Override
	public void notExists() {
		// The flag stays untouched here; profile stats are requested instead.
		amr.requestProfileStats();
	}
}
