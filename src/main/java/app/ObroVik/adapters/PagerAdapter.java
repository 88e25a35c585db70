/*
 * Supplies three tab fragments to a FragmentStatePagerAdapter, with the tab count set by the
 * caller. All three fragments are created once in the constructor, and getItem returns the same
 * instance for a position on every call.
 */
package app.ObroVik.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.ObroVik.fragments.DropboxFragment;
import app.ObroVik.fragments.GdriveFragment;
import app.ObroVik.fragments.LocalFragment;

public class PagerAdapter extends FragmentStatePagerAdapter {
        int mNumOfTabs;
        private LocalFragment localFragment;
        private GdriveFragment gdriveFragment;
        private DropboxFragment dropboxFragment;

        public PagerAdapter(FragmentManager fm, int numOfTabs) {
            super(fm);
            this.mNumOfTabs = numOfTabs;
            localFragment=new LocalFragment();
            gdriveFragment=new GdriveFragment();
            dropboxFragment=new DropboxFragment();
        }

        @Override
        public Fragment getItem(int position) {

            Fragment fragment=null;
            // Positions 0 to 2 map to the local, Google Drive and Dropbox fragments; any other
            // position returns null, so numOfTabs must not exceed 3.
            switch (position) {
                case 0:
                     fragment=localFragment;
                    break;
                case 1:
                     fragment=gdriveFragment;
                    break;
                case 2:
                     fragment=dropboxFragment;
                    break;

            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mNumOfTabs;
        }
}
