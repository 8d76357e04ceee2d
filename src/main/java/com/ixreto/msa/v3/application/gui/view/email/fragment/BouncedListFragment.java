/*
 * Reuses BouncedRejectedListFragment unchanged under a separate class name.
 */
package com.ixreto.msa.v3.application.gui.view.email.fragment;

public class BouncedListFragment extends BouncedRejectedListFragment {}
