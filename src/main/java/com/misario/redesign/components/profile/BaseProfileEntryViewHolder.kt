/*
 * Base for profile entry holders: it inflates the given layout into the container with the
 * adapter's inflate helper and passes the resulting view to RecyclerView.ViewHolder.
 */
package com.misario.redesign.components.profile

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import maestro123.pxcomponent.EasyAdapter

abstract class BaseProfileEntryViewHolder(
        adapter: EasyAdapter<*, *>,
        container: ViewGroup,
        layoutRes: Int) : RecyclerView.ViewHolder(adapter.inflate(container, layoutRes))
