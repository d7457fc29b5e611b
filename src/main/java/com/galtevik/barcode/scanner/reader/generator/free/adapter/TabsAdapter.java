/*
 * Creates each page's fragment from its index, while the page count and titles both come from the
 * titles list.
 */
package com.galtevik.barcode.scanner.reader.generator.free.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

import app.favorites.FavoritesFragment;
import app.favorites.GenerateMenuFragment;
import app.favorites.HistoryFragment;
import app.favorites.ScanFragment;
import app.favorites.SettingsFragment;

/**
 * The main pager's five pages, in the order of MainActivity's titles. The one-argument constructor
 * keeps the mode that calls setUserVisibleHint, where the fragments refresh when shown.
 */
public class TabsAdapter extends FragmentPagerAdapter {
    private final ArrayList<String> titles;

    @SuppressWarnings("deprecation")
    public TabsAdapter(FragmentManager fragmentManager, ArrayList<String> titles) {
        super(fragmentManager);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when it holds no fragment for a position, so
        // each instance here is made once and then kept. Every index from 4 up gives
        // SettingsFragment.
        switch (position) {
            case 0:
                return new ScanFragment();
            case 1:
                return new GenerateMenuFragment();
            case 2:
                return new HistoryFragment();
            case 3:
                return new FavoritesFragment();
            default:
                return new SettingsFragment();
        }
    }

    @Override
    public int getCount() {
        // The count comes from titles, so the list must hold exactly five entries in the switch's
        // order.
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
