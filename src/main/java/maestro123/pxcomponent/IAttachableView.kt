/*
 * Hooks EasyAdapter calls when a holder's view enters or leaves the window.
 */
package maestro123.pxcomponent

interface IAttachableView {
    fun onAttach()
    fun onDetach()
}
