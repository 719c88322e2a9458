/*
 * Sends an UpgradeBean through a Parcel and back, then checks its five plain fields and each body
 * entry's id and text, in order.
 */
package com.fenmerix.upgrade.bean;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UpgradeBeanTest {

    @Test
    public void parcelKeepsEveryField() {
        UpgradeBean bean = new UpgradeBean("2.0", "12M", "2026-12-01", 20, "http://127.0.0.1/app.apk",
                Arrays.asList(new UpgradeListBean("1", "a"), new UpgradeListBean("2", "b")));
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Writing left the position at the end, so the parcel is rewound before reading.
        parcel.setDataPosition(0);
        UpgradeBean copy = UpgradeBean.CREATOR.createFromParcel(parcel);
        // One joined string shows all five plain fields when any one differs.
        assertEquals("2.0 12M 2026-12-01 20 http://127.0.0.1/app.apk", String.join(" ", copy.getVersionName(),
                copy.getVersionSize(), copy.getVersionDate(), String.valueOf(copy.getVersionCode()),
                copy.getVersionDownload()));
        // The size is checked first, so an extra or missing entry fails here instead of slipping
        // past the loop or throwing inside it.
        assertEquals(2, copy.getVersionBody().size());
        for (int i = 0; i < 2; i++) {
            // Entries are compared field by field, so the test does not depend on how
            // UpgradeListBean compares as an object.
            assertEquals(bean.getVersionBody().get(i).getBodyId(), copy.getVersionBody().get(i).getBodyId());
            assertEquals(bean.getVersionBody().get(i).getBodyIntroduct(), copy.getVersionBody().get(i).getBodyIntroduct());
        }
    }
}
