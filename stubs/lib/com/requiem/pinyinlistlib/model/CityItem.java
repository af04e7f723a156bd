/* Stand-in for the pinyin city list library (com.requiem.pinyinlistlib), which no registry serves: only the members this app calls. */
package com.requiem.pinyinlistlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A city: its name, id and line id ("lid", set for destination cities only). */
public class CityItem implements Parcelable {
    private String name, lid;
    private long id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeLong(id);
        out.writeString(lid);
    }

    public static final Creator<CityItem> CREATOR = new Creator<CityItem>() {
        @Override
        public CityItem createFromParcel(Parcel in) {
            CityItem city = new CityItem();
            city.name = in.readString();
            city.id = in.readLong();
            city.lid = in.readString();
            return city;
        }

        @Override
        public CityItem[] newArray(int size) {
            return new CityItem[size];
        }
    };
}
