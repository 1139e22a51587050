/*
 * Pager adapter holding one RecentListFragment per page descriptor, starting empty until addPage
 * fills it. The constructor binds it to the given ViewPager, on which later selections and batch
 * updates act. createRecentFragment turns a descriptor's table, grouping, type or server into the
 * arguments that the fragment's onCreateView reads. notifyDataSetChanged and selectItemById visit
 * only fragments that already exist, asking each to refresh or to test for an id.
 */
package com.torlatra.nuvuefree.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.commonsware.cwac.pager.PageDescriptor;
import com.commonsware.cwac.pager.v4.ArrayPagerAdapter;
import com.torlatra.nuvuefree.R;
import com.torlatra.nuvuefree.cache.BrowseMode;

import java.util.ArrayList;

public class RecentPagerAdapter extends ArrayPagerAdapter {

    private ViewPager viewPager;

    public RecentPagerAdapter(FragmentActivity activity, ViewPager viewPager) {

        super(activity.getSupportFragmentManager(), new ArrayList<PageDescriptor>());
        this.viewPager = viewPager;
        this.viewPager.setAdapter(this);
        // The pager must contain a tab strip with this id for the cast and call to succeed.
        android.support.v4.view.PagerTabStrip tabStrip =
                (android.support.v4.view.PagerTabStrip) this.viewPager.findViewById(R.id.pager_title_strip);
        tabStrip.setTabIndicatorColorResource(R.color.primary_text);
    }

    @Override
	protected Fragment createFragment(PageDescriptor desc) {
        return(createRecentFragment(desc));
	}

    /**
     * Picks the first existing page whose query contains the id; pages never created are skipped,
     * so their ids are not found.
     */
    public void selectItemById(long id) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            RecentListFragment fragment = (RecentListFragment)getExistingFragment(i);
            if (fragment != null) {
                if (fragment.containsId(id)) {
                    selectPage(i);
                    break;
                }
            }
        }
    }

    public void addPage(RecentPageDescriptor desc) {
        add(desc);
    }

    public void selectPageByTag(String tag) {
        int count = getCount();
        for (int i = 0; i < count; i++) {
            // Stops at the first matching fragment tag; no match leaves the current page
            // unchanged.
            if (getFragmentTag(i).equals(tag)) {
                selectPage(i);
                break;
            }
        }
    }

    protected RecentListFragment createRecentFragment(PageDescriptor desc) {
        RecentListFragment newFragment = null;

        // Descriptors of any other class yield null.
        if (desc instanceof RecentPageDescriptor) {
            RecentPageDescriptor data = (RecentPageDescriptor)desc;
            BrowseMode type = data.getType();
            String grouping = data.getGrouping();
            long pageId = data.getPageId();
            Bundle args = new Bundle();
            newFragment = new RecentListFragment();
            // Table and category go in as ordinals under the keys the fragment reads back.
            args.putInt("RECENT_LIST_TABLE", type.ordinal());
            args.putLong("NOTIFICATION_ID", pageId);
            if (grouping != null) {
                args.putString("RECENT_LIST_GROUPING", grouping);
                if (grouping.equals("type")) {
                    args.putInt("RECENT_LIST_TYPE", data.getCategory().ordinal());
                    args.putLong("NOTIFICATION_ID", pageId);
                } else if (grouping.equals("server")) {
                    args.putLong("RECENT_LIST_SERVER_ID", data.getServerId());
                }
            }
            newFragment.setArguments(args);
        }
        return(newFragment);
    }

    @Override
    public void notifyDataSetChanged() {
        // Read before the super call, so refreshed pages are those counted when the call began.
        int count = getCount();
        super.notifyDataSetChanged();
        for (int i = 0; i < count; i++) {
            RecentListFragment fragment = (RecentListFragment) getExistingFragment(i);
            if (fragment != null) {
                fragment.updateAdapters();
            }
        }
    }

    public void clearPages() {
        // Removing index 0 until none remain, inside one start and finish update, clears every
        // page as a single batch.
        startUpdate(viewPager); // begin batch update
        while(getCount() > 0) {
            remove(0);
        }
        finishUpdate(viewPager); // end batch update
    }

    public int getCurrentPosition() {
        // -1 means there are no pages.
        return((getCount() > 0)
                ? viewPager.getCurrentItem() : -1);
    }

    public void selectPage(int position) {
        viewPager.setCurrentItem(position);
    }
}
