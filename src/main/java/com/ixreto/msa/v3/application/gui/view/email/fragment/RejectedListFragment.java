package com.ixreto.msa.v3.application.gui.view.email.fragment;

/**
 * RejectedListFragment is a concrete {@link BouncedRejectedListFragment}s implementation.
 */
public class RejectedListFragment extends BouncedRejectedListFragment
{
}
