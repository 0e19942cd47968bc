/*
 * Base class for presenter-driven fragments, each of which is also a BaseView.
 */
package com.misario.redesign.base

import maestro123.pxclean.base.BasePresenterFragment
import maestro123.pxclean.base.Presenter

abstract class BaseFragment<SelfType, PresenterType : Presenter<SelfType>> : BasePresenterFragment<SelfType, PresenterType>(), BaseView
