package com.ixreto.android.uem2.email.fragments.cache;

import androidx.fragment.app.Fragment;

/**
 * Base of the folder and smart tag lists, fragments that load their content from a cache and
 * reload it from the server.
 */
public abstract class ReloadableFragment extends Fragment {
}
