/*
 * Returns a factory whose lambda calls requireContext and builds a fresh NetworkControl each time
 * it is invoked.
 */
package com.meldevia.alldone.ui.focus

import com.meldevia.alldone.remote.NetworkControl

internal fun FocusFragment.networkControlFactory(): () -> NetworkControl = {
    NetworkControl(requireContext())
}
