/*
 * Checks that an UpgradeBean written to a Parcel and read back through CREATOR keeps all nine of
 * its fields.
 */
package com.fenmerix.upgrade.bean;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeBeanTest {

    @Test
    public void parcelKeepsEveryField() {
        UpgradeBean bean = new UpgradeBean("2.0", "12M", "2026-12-01", 20, "http://127.0.0.1/app.apk",
                "a", "b", "c", "d");
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so the parcel must be rewound before CREATOR can
        // read from the start.
        parcel.setDataPosition(0);
        UpgradeBean copy = UpgradeBean.CREATOR.createFromParcel(parcel);
        // Joining the fields with spaces puts all nine into one assertion, so any mismatch shows
        // the whole record at once.
        assertEquals("2.0 12M 2026-12-01 20 http://127.0.0.1/app.apk a b c d", String.join(" ",
                copy.versionName, copy.packageSize, copy.time, String.valueOf(copy.versionCode), copy.url,
                copy.des1, copy.des2, copy.des3, copy.des4));
    }
}
