/*
 * Empty marker interface that BaseFragment implements; it declares no members.
 */
package com.misario.redesign.base

interface BaseView
