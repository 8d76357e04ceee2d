/*
 * Builds EmailComposerFragmentV2 with this factory's interactor and header provider, so that
 * fragment can take constructor arguments. Any other class name falls back to the default
 * FragmentFactory behavior.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.ixreto.compose.action.ComposerInteractor
import com.ixreto.composer.HeaderProvider

class EmailComposerFragmentV2Factory(private val interactor: ComposerInteractor,
                                     private val policyPresenter: HeaderProvider
)
    : FragmentFactory() {

    override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
        // The comparison is on the exact class, so subclasses go to the default branch.
        return when(loadFragmentClass(classLoader, className)) {
            EmailComposerFragmentV2::class.java -> {
                EmailComposerFragmentV2(
                    interactor, policyPresenter
                )
            }
            else -> {
                super.instantiate(classLoader, className)
            }
        }
    }
}
