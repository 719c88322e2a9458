/*
 * Holds one app release's version name and code, package size, time, four description strings and
 * download URL, and passes them between Android components as a Parcel. writeToParcel and the
 * Parcel constructor, reached through CREATOR, handle the nine fields in one shared order.
 */
package com.fenmerix.upgrade.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class UpgradeBean implements Parcelable {

    public String versionName;
    public String packageSize;
    public String time;
    public String des1;
    public String des2;
    public String des3;
    public String des4;
    public int versionCode;
    public String url;


    public UpgradeBean() {
    }

    /**
     * versionCode and url come before the four description strings here, unlike the field order.
     */
    public UpgradeBean(String versionName, String packageSize, String time,
                       int versionCode, String url, String des1,
                       String des2, String des3, String des4) {
        this.versionName = versionName;
        this.packageSize = packageSize;
        this.time = time;
        this.des1 = des1;
        this.des2 = des2;
        this.des3 = des3;
        this.des4 = des4;
        this.versionCode = versionCode;
        this.url = url;
    }

    /**
     * Reads must mirror writeToParcel exactly: versionCode, the only int, is eighth, and any
     * change to the order on one side shifts every later value.
     */
    protected UpgradeBean(Parcel in) {
        versionName = in.readString();
        packageSize = in.readString();
        time = in.readString();
        des1 = in.readString();
        des2 = in.readString();
        des3 = in.readString();
        des4 = in.readString();
        versionCode = in.readInt();
        url = in.readString();
    }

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

    @Override
    public int describeContents() {
        // Zero, since no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(versionName);
        dest.writeString(packageSize);
        dest.writeString(time);
        dest.writeString(des1);
        dest.writeString(des2);
        dest.writeString(des3);
        dest.writeString(des4);
        dest.writeInt(versionCode);
        dest.writeString(url);
    }
}
