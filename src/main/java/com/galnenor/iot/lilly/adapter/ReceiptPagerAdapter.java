/*
 * Hands a fragment pager the given page fragments in list order, reporting no pages when the list
 * is null.
 */
package com.galnenor.iot.lilly.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.galnenor.iot.lilly.fragment.BaseFragment;

import java.util.ArrayList;

public class ReceiptPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<BaseFragment> pages;

    public ReceiptPagerAdapter(FragmentManager fManager, ArrayList<BaseFragment> pages) {
        super(fManager);
        this.pages = pages;
    }
    @Override
    public Fragment getItem(int i) {
        // Returns the stored instance, so page i is exactly pages.get(i).
        return pages.get(i);
    }

    @Override
    public int getCount() {
        return pages != null ? pages.size() : 0;
    }
}
