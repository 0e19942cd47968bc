/*
 * Display states a list view can be put into through setState.
 */
package maestro123.pxcomponent.views

enum class ViewState {
    None,
    Progress,
    Refresh,
    Error,
    Empty
}
