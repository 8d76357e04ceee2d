/*
 * Manages two fragment slots in one container for MainActivity. The master fragment is added with
 * tag TAG_MASTER_MAIN and no back stack entry. A secondary fragment replaces it with tag
 * TAG_MASTER_SECONDARY and a back stack entry. The fragments list mirrors this, with index 0 for
 * the master and index 1 for the secondary, and starts from whatever fragments the FragmentManager
 * already holds. hasMasterFragment checks the tag of the fragment currently in the container, and
 * back stack changes are passed on to the activity on tablets.
 */
package com.ixreto.msa.v3.application.presentation.views.custom;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixreto.msa.v3.application.presentation.MainActivity;
import com.ixreto.msa.v3.application.presentation.extras.DeviceInfo;
import com.ixreto.msa.v3.application.presentation.views.fragments.EmptyMasterFragment;

import java.util.ArrayList;
import java.util.List;

public class NavigationFragmentManager implements FragmentManager.OnBackStackChangedListener {

    private MainActivity activity;
    private FragmentManager fragmentManager;
    private int containerId;
    private int secondaryContainerId;

    private List<Fragment> fragments;

    /**
     * Neither index is reassigned in this class, so the master is always read from index 0 and the
     * secondary from index 1.
     */
    private int currentIndex = 0;
    private int secondaryIndex = 1;

    public NavigationFragmentManager(FragmentManager fragmentManager, int containerId, int secondaryContainerId, MainActivity activity) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.secondaryContainerId = secondaryContainerId;

        this.fragments = new ArrayList<>();
        List<Fragment> fragmentList = this.fragmentManager.getFragments();

        if (fragmentList != null) {
            for (int i = 0; i < fragmentList.size(); i++) {
                this.fragments.add(fragmentList.get(i));
            }
        }

        this.fragmentManager.addOnBackStackChangedListener(this);

        this.activity = activity;
    }

    @Override
    public void onBackStackChanged() {
        if (hasMasterFragment()) {
            // On tablets, the activity is told about back stack changes only when the container
            // shows an EmptyMasterFragment master or holds something other than the master.
            if (activity instanceof MainActivity && DeviceInfo.getInstance().isTablet() && getMasterFragment() instanceof EmptyMasterFragment) {
                activity.onNavigationBackStackChanged();
            }
        } else if (activity instanceof MainActivity && DeviceInfo.getInstance().isTablet()) {
            activity.onNavigationBackStackChanged();
        }
    }

    public void showMasterFragment(Fragment fragment) {

        if (activity != null && !activity.isFinishing()) {

            FragmentTransaction tX = fragmentManager.beginTransaction();

            tX.add(containerId, fragment, "TAG_MASTER_MAIN");

            tX.commit();

            fragments.add(fragment);
        }
    }

    public Fragment getMasterFragment() {
        // Returns null instead of throwing when no master has been recorded.
        if (fragments.size() > 0 && currentIndex >= 0 && fragments.size() >= currentIndex + 1) {
            return fragments.get(currentIndex);
        }

        return null;
    }

    public Fragment getSecondaryFragment() {
        // While the master is in the container, the master itself is returned as the secondary.
        if (hasMasterFragment()) {
            return getMasterFragment();
        } else {
            if (fragments.size() > 1) {
                return fragments.get(secondaryIndex);
            }
        }

        return null;
    }

    public boolean hasMasterFragment() {
        if (fragmentManager != null) {
            Fragment master = fragmentManager.findFragmentById(containerId);

            if (master != null && master.getTag() != null) {
                return master.getTag().equals("TAG_MASTER_MAIN");
            }
        }

        return false;
    }

    public void showSecondaryFragment(Fragment fragment) {
        if (activity != null && !activity.isFinishing()) {

            if (!fragments.isEmpty() && fragment != null && fragment.getClass() != null && fragments.get(currentIndex) != null && fragments.get(currentIndex).getClass() != null) {
                String fragmentClass = fragment.getClass().getSimpleName();

                // A fragment of the master's class, or of a supertype of it, pops the back stack
                // to return to the master and drops the recorded secondary; nothing new is added.
                if (fragment.getClass().isAssignableFrom(fragments.get(currentIndex).getClass())) {
                    fragmentManager.popBackStack();

                    if (fragments.size() > 1) {
                        fragments.remove(secondaryIndex);
                    }

                    return;
                }
            }

            if (fragment != null) {
                // Any current secondary is popped before the new one is added, so secondaries
                // replace each other rather than stacking.
                fragmentManager.popBackStack();

                FragmentTransaction tX = fragmentManager.beginTransaction();

                tX.replace(containerId, fragment, "TAG_MASTER_SECONDARY").addToBackStack(null);

                tX.commit();

                // The first secondary is appended at index 1, and later ones overwrite it.
                if (fragments.size() < 2) {
                    fragments.add(fragment);
                } else {
                    fragments.set(secondaryIndex, fragment);
                }
            }
        }
    }

    public void replaceMasterFragment(Fragment fragment) {
        if (activity != null && !activity.isFinishing()) {
            // The list is updated only when a master is already recorded; with an empty list the
            // new master is shown but not recorded.
            if (fragments.size() > 0 && currentIndex >= 0 && fragments.size() >= currentIndex + 1) {
                fragments.set(currentIndex, fragment);
            }

            fragmentManager.popBackStack();

            FragmentTransaction tX = fragmentManager.beginTransaction();

            tX.replace(containerId, fragment, "TAG_MASTER_MAIN");

            tX.commit();
        }
    }

}
