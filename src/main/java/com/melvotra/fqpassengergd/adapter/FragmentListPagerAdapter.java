package com.melvotra.fqpassengergd.adapter;

import android.support.v4.a.l;
import android.support.v4.a.q;
import android.support.v4.a.u;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends u {

    private ArrayList<l> fragments;

    /**
     * The list is kept by reference, so later changes the caller makes to it show up here; a(i)
     * throws for an index outside 0 to size-1.
     */
    public FragmentListPagerAdapter(q fm, ArrayList<l> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public l a(int i) {
        return fragments.get(i);
    }

    @Override
    public int b() {
        return fragments.size();
    }
}
