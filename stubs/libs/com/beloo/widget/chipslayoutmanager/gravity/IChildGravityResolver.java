package com.beloo.widget.chipslayoutmanager.gravity;

/**
 * Stand-in for ChipsLayoutManager's per-item gravity hook.
 */
public interface IChildGravityResolver {
    int getItemGravity(int position);
}
