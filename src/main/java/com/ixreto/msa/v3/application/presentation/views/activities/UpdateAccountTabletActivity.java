package com.ixreto.msa.v3.application.presentation.views.activities;

/**
 * Tablet variant of UpdateAccountActivity, opened when DeviceInfo reports tablet mode.
 */
public class UpdateAccountTabletActivity extends UpdateAccountActivity {
}
