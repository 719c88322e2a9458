/*
 * Holds an upgrade entry's id and intro text as two strings, and lets Android pass it between
 * components as a Parcelable. The parcel constructor rebuilds an object by reading the fields in
 * the order writeToParcel writes them. @Keep keeps the class from being stripped or renamed when
 * code is shrunk.
 */
package com.fenmerix.upgrade.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class UpgradeListBean implements Parcelable {

    private String bodyId;
    private String bodyIntroduct;

    public UpgradeListBean() {
    }

    public UpgradeListBean(String bodyId, String bodyIntroduct) {
        this.bodyId = bodyId;
        this.bodyIntroduct = bodyIntroduct;
    }

    public String getBodyId() {
        return bodyId;
    }

    public void setBodyId(String bodyId) {
        this.bodyId = bodyId;
    }

    public String getBodyIntroduct() {
        return bodyIntroduct;
    }

    public void setBodyIntroduct(String bodyIntroduct) {
        this.bodyIntroduct = bodyIntroduct;
    }

    /**
     * Reads the id first and then the intro, matching writeToParcel; if the two orders differ, the
     * values land in the wrong fields.
     */
    protected UpgradeListBean(Parcel in) {
        bodyId = in.readString();
        bodyIntroduct = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bodyId);
        dest.writeString(bodyIntroduct);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android finds this public static field by its name CREATOR to rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<UpgradeListBean> CREATOR = new Creator<UpgradeListBean>() {
        @Override
        public UpgradeListBean createFromParcel(Parcel in) {
            return new UpgradeListBean(in);
        }

        @Override
        public UpgradeListBean[] newArray(int size) {
            return new UpgradeListBean[size];
        }
    };

}
