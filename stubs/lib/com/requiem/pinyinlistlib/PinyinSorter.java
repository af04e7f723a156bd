/* Stand-in for the pinyin city list library (com.requiem.pinyinlistlib), which no registry serves: only the members this app calls. */
package com.requiem.pinyinlistlib;

import com.github.promeg.pinyinhelper.Pinyin;
import com.requiem.pinyinlistlib.model.CityItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PinyinSorter {
    /** Pinyin of a whole name (so dictionary words such as 重庆 read right), in capitals. */
    public static String pinyin(CityItem city) {
        return Pinyin.toPinyin(city.getName(), "").toUpperCase();
    }

    /** Index letter of a city: the first letter of its pinyin, or "#" when that is not A-Z. */
    public static String initial(CityItem city) {
        String p = pinyin(city);
        char c = p.isEmpty() ? '#' : p.charAt(0);
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    /** A new list of the cities ordered by pinyin; "#" cities last. */
    public static List<CityItem> sort(List<CityItem> cities) {
        List<CityItem> sorted = new ArrayList<>(cities);
        Collections.sort(sorted, new Comparator<CityItem>() {
            @Override
            public int compare(CityItem a, CityItem b) {
                return (initial(a).equals("#") ? "~" : pinyin(a)).compareTo(initial(b).equals("#") ? "~" : pinyin(b));
            }
        });
        return sorted;
    }
}
