/*
 * Supplies the pages of a view pager from three fragments created once in the constructor, so
 * getItem returns the same instance for a given position every time. The page count comes from the
 * caller, and any position other than 0, 1 or 2 yields null.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.ObroVik.fragments.SecondPageFragment;
import app.ObroVik.fragments.FirstPageFragment;
import app.ObroVik.fragments.BackupFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    int pageCount;
    private FirstPageFragment firstFragment;
    private SecondPageFragment secondFragment;
    private BackupFragment thirdFragment;

    public MainPagerAdapter(FragmentManager fm, int pageCount)
    {
        super(fm);
        // This value alone, not the number of fragments, decides how many pages the pager asks
        // for.
        this.pageCount = pageCount;

        firstFragment = new FirstPageFragment();
        secondFragment = new SecondPageFragment();
        thirdFragment = new BackupFragment();
    }


    @Override
    public int getCount() { return pageCount; }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;
        switch (position)
        {
            case 0:
                fragment = firstFragment; break;
            case 1:
                fragment = secondFragment; break;
                case 2:
                    fragment = thirdFragment; break;
        }

        return fragment;
    }


}
