/*
 * Holds one version's upgrade details: name, size, date, version code, download URL and a list of
 * body entries. It is passed between components as a Parcelable. The Parcel constructor must read
 * the fields in exactly the order writeToParcel writes them.
 */
package com.fenmerix.upgrade.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.List;

@Keep
public class UpgradeBean implements Parcelable {

    private String versionName;
    private String versionSize;
    private String versionDate;
    private int versionCode;
    private String versionDownload;
    /**
     * This may be null; Parcel writes a null list as length -1, and createTypedArrayList then
     * gives null back, so null survives the round trip.
     */
    private List<UpgradeListBean> versionBody;

    /**
     * Leaves every String and the list null and versionCode 0.
     */
    public UpgradeBean() {
    }

    public UpgradeBean(String versionName, String versionSize, String versionDate,
                       int versionCode, String versionDownload,
                       List<UpgradeListBean> versionBody) {
        this.versionName = versionName;
        this.versionSize = versionSize;
        this.versionDate = versionDate;
        this.versionCode = versionCode;
        this.versionDownload = versionDownload;
        this.versionBody = versionBody;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionSize() {
        return versionSize;
    }

    public String getVersionDate() {
        return versionDate;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionDownload() {
        return versionDownload;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this bean.
     */
    public List<UpgradeListBean> getVersionBody() {
        return versionBody;
    }

    /**
     * Reads three strings, an int, a string, then the list, matching writeToParcel; moving any
     * read shifts every value after it.
     */
    protected UpgradeBean(Parcel in) {
        versionName = in.readString();
        versionSize = in.readString();
        versionDate = in.readString();
        versionCode = in.readInt();
        versionDownload = in.readString();
        // Each entry is rebuilt by UpgradeListBean.CREATOR, so UpgradeListBean's own write and
        // read must match each other too.
        versionBody = in.createTypedArrayList(UpgradeListBean.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(versionName);
        dest.writeString(versionSize);
        dest.writeString(versionDate);
        dest.writeInt(versionCode);
        dest.writeString(versionDownload);
        dest.writeTypedList(versionBody);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcel finds this public static field by the name CREATOR, so neither the name nor the
     * modifiers can change.
     */
    public static final Creator<UpgradeBean> CREATOR = new Creator<UpgradeBean>() {
        @Override
        public UpgradeBean createFromParcel(Parcel in) {
            return new UpgradeBean(in);
        }

        @Override
        public UpgradeBean[] newArray(int size) {
            return new UpgradeBean[size];
        }
    };
}
