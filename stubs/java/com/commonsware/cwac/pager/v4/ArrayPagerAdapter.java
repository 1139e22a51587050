/*
 * Stands in for CWAC-Pager's ArrayPagerAdapter for support-v4 fragments (not served): a pager
 * over a list of descriptors whose fragments are kept in the FragmentManager under each page's
 * tag; getFragmentTag(int) gives that tag.
 */
package com.commonsware.cwac.pager.v4;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.pager.PageDescriptor;

import java.util.List;

/**
 * Unlike the library adapter, this overrides neither saveState nor restoreState, so the page list
 * is not saved with the pager's state.
 */
public abstract class ArrayPagerAdapter<T extends Fragment> extends PagerAdapter {
    private final FragmentManager fm;
    private final List<PageDescriptor> entries;
    private FragmentTransaction tx;

    public ArrayPagerAdapter(FragmentManager fm, List<PageDescriptor> descriptors) {
        this.fm = fm;
        entries = descriptors;
    }

    protected abstract T createFragment(PageDescriptor desc);

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return entries.get(position).getTitle();
    }

    public String getFragmentTag(int position) {
        return entries.get(position).getFragmentTag();
    }

    @SuppressWarnings("unchecked")
    public T getExistingFragment(int position) {
        return (T) fm.findFragmentByTag(getFragmentTag(position));
    }

    public void add(PageDescriptor desc) {
        entries.add(desc);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        Fragment fragment = getExistingFragment(position);
        if (fragment != null)
            transaction().remove(fragment);
        entries.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getExistingFragment(position);
        if (fragment == null)
            transaction().add(container.getId(), fragment = createFragment(entries.get(position)), getFragmentTag(position));
        else
            transaction().attach(fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < entries.size(); i++)
            if (getFragmentTag(i).equals(((Fragment) object).getTag()))
                return i;
        return POSITION_NONE;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (tx != null) {
            tx.commitAllowingStateLoss();
            tx = null;
            fm.executePendingTransactions();
        }
    }

    private FragmentTransaction transaction() {
        if (tx == null)
            tx = fm.beginTransaction();
        return tx;
    }
}
