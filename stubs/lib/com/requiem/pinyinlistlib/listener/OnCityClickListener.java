/* Stand-in for the pinyin city list library (com.requiem.pinyinlistlib), which no registry serves: only the members this app calls. */
package com.requiem.pinyinlistlib.listener;

import com.requiem.pinyinlistlib.model.CityItem;

public interface OnCityClickListener {
    void onCityClick(CityItem city);
}
