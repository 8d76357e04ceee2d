/*
 * On-hold list that uses every behaviour of OnHoldEmailListFragment unchanged.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

public class OnHoldPersonalEmailListFragment extends OnHoldEmailListFragment
{
}
