/*
 * Shows radar users as a swipeable card stack and turns each finished swipe into a like or dislike
 * vote through the presenter. onViewCreated connects one RecyclerView to RadarAdapter,
 * CardItemTouchHelperCallback, ItemTouchHelperFixed and CardLayoutManager, with the fragment
 * itself as the swipe listener. While a card is dragged, onSwiping moves the like or dislike
 * button through two AnimationHolder objects, whose ranges are built from actionBtnSize and the
 * root view width. onSwiped returns both buttons and votes. The buttons, list and adapter are
 * lateinit and set in onViewCreated, so swipe callbacks and setUndoVisibility must not run before
 * it.
 */
package com.misario.redesign.components.radar

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.misario.Log
import com.misario.R
import com.misario.core.Amr
import com.misario.core.model.ProfileInfoContainerModel
import com.misario.core.model.RadarUser
import com.misario.redesign.MainActivity
import com.misario.redesign.base.BaseFragment
import com.misario.redesign.components.profile.UserProfileFragment
import com.misario.redesign.utils.AnimationHolder
import com.misario.redesign.utils.cardstack.CardConfig
import com.misario.redesign.utils.cardstack.CardItemTouchHelperCallback
import com.misario.redesign.utils.cardstack.CardLayoutManager
import com.misario.redesign.utils.cardstack.ItemTouchHelperFixed
import com.misario.redesign.utils.cardstack.OnSwipeListener
import com.misario.redesign.utils.dp
import com.rohitarya.picasso.facedetection.transformation.core.PicassoFaceDetector
import maestro123.pxcomponent.views.ListContentView
import maestro123.pxcomponent.views.ViewState
import kotlin.math.abs

class RadarFragment : BaseFragment<RadarFragment, RadarPresenter>(), ListContentView<ProfileInfoContainerModel>, OnSwipeListener<RadarUser> {

    val TAG = RadarFragment::class.java.simpleName

    override fun getPresenterClass() = RadarPresenter::class.java

    lateinit var btnLike: ImageButton
    lateinit var btnDislike: ImageButton
    lateinit var btnUndo: ImageButton

    /**
     * Resting horizontal offset of the action buttons in pixels, set to 72dp in onViewCreated;
     * like rests at +size and dislike at -size.
     */
    var actionBtnSize: Float = 0.toFloat()

    /**
     * Moves btnLike horizontally to each value it receives; its valueHolder pairs actionBtnSize
     * with minus half the root view width.
     */
    val btnLikeAnimationHolder = object : AnimationHolder() {
        override fun set(value: Float, percent: Float, force: Boolean, reverse: Boolean) {
            Log.e(AnimationHolder.TAG, "value: " + value)
            btnLike.translationX = value
        }
    }
    /**
     * Mirror of the like holder for btnDislike, with both signs flipped.
     */
    val btnDislikeAnimationHolder = object : AnimationHolder() {
        override fun set(value: Float, percent: Float, force: Boolean, reverse: Boolean) {
            btnDislike.translationX = value
        }
    }

    lateinit private var recyclerView: RecyclerView
    lateinit private var radarAdapter: RadarAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so fields outlive the views, which
        // onViewCreated rebuilds each time.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_radar_redisign, container, false)
    }

    /**
     * View state changes are ignored; the list only changes through setListData.
     */
    override fun setState(state: ViewState, error: maestro123.pxclean.base.Error?, diffRequest: Boolean) {

    }

    override fun onStart() {
        super.onStart()
        // Registered with Amr only while started, matched by detach in onStop.
        Amr.get().attach(this)
    }

    override fun onStop() {
        super.onStop()
        Amr.get().detach(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        actionBtnSize = view.dp(72f).toFloat()
        btnLike = view.findViewById(R.id.btn_like)
        btnDislike = view.findViewById(R.id.btn_dislike)
        btnUndo = view.findViewById(R.id.btn_undo)

        recyclerView = view.findViewById(R.id.list_view)

        // A tap on a card opens that user's profile as an overlay; if the activity is not a
        // MainActivity, the safe cast gives null and nothing happens.
        radarAdapter = RadarAdapter { holder, user ->
            var  mainActivity = activity as? MainActivity
            mainActivity?.let {
                it.openOverlayFragment(UserProfileFragment.create(user))
            }
        }
        // Passing this as the listener routes drag and swipe events back to onSwiping and
        // onSwiped.
        val callback = CardItemTouchHelperCallback(radarAdapter, this)
        val touchHelper = ItemTouchHelperFixed(callback)
        val layoutManager = CardLayoutManager(recyclerView, touchHelper)

        touchHelper.attachToRecyclerView(recyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = radarAdapter
        // Sets the starting ranges for both buttons before any swipe arrives.
        btnLikeAnimationHolder.valueHolder = AnimationHolder.ValueHolder(actionBtnSize, -view.measuredWidth / 2f)
        btnDislikeAnimationHolder.valueHolder = AnimationHolder.ValueHolder(-actionBtnSize, view.measuredWidth / 2f)
        btnLikeAnimationHolder.animate(false, true)
        btnDislikeAnimationHolder.animate(false, true)

        super.onViewCreated(view, savedInstanceState)
    }

    override fun setListData(items: List<ProfileInfoContainerModel>,
                             diffResult: DiffUtil.DiffResult?) {
        radarAdapter.setItems(items, diffResult)
    }

    override fun onSwiping(viewHolder: RecyclerView.ViewHolder,
                           ratio: Float,
                           direction: Int) {
        // Skipped when the fragment has no view. The ratio sign chooses the button: above 0 drives
        // like, below 0 drives dislike, and exactly 0 resets both.
        view?.let {
            if (ratio == 0f) {
                // Ranges are rebuilt on every call from the current measured width.
                btnLikeAnimationHolder.valueHolder = AnimationHolder.ValueHolder(actionBtnSize, -it.measuredWidth / 2f)
                btnDislikeAnimationHolder.valueHolder = AnimationHolder.ValueHolder(-actionBtnSize, it.measuredWidth / 2f)
                applySwipeTranslation(btnLikeAnimationHolder, ratio)
                applySwipeTranslation(btnDislikeAnimationHolder, ratio)
            } else if (ratio > 0) {
                btnLikeAnimationHolder.valueHolder = AnimationHolder.ValueHolder(actionBtnSize, -it.measuredWidth / 2f)
                applySwipeTranslation(btnLikeAnimationHolder, ratio)
            } else {
                btnDislikeAnimationHolder.valueHolder = AnimationHolder.ValueHolder(-actionBtnSize, it.measuredWidth / 2f)
                applySwipeTranslation(btnDislikeAnimationHolder, ratio)
            }
        }
    }

    override fun onSwipedClear() {
    }

    private fun applySwipeTranslation(holder: AnimationHolder, ratio: Float) {
        // Direction is already chosen by the caller, so only the magnitude is passed as the
        // percent; for example, a ratio of -0.4 gives 0.4 on the dislike holder.
        holder.forceSetPercent(abs(ratio), false)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, t: RadarUser, direction: Int) {
        // Sends both buttons back to their resting offsets at full scale once the card has left.
        btnLike.animate().translationX(actionBtnSize).scaleX(1f).scaleY(1f)
        btnDislike.animate().translationX(-actionBtnSize).scaleX(1f).scaleY(1f)
        // Only SWIPED_LEFT counts as Dislike; every other direction is sent as Like.
        presenter.vote(t,
                if (direction == CardConfig.SWIPED_LEFT)
                    Amr.PointsAction.Dislike
                else
                    Amr.PointsAction.Like
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        PicassoFaceDetector.initialize(context)
    }

    /**
     * Scales from the top-left corner, because the pivot is 0,0; a scale of 0 hides the button
     * without changing its visibility.
     */
    fun setUndoVisibility(visible: Boolean) {
        val toScale = if (visible) 1f else 0f
        btnUndo.pivotX = 0f
        btnUndo.pivotY = 0f
        btnUndo.animate()
                .scaleX(toScale)
                .scaleY(toScale)
    }
}
