package com.fenmerix.upgrade;

import android.support.v4.content.FileProvider;

/**
 * 本库使用的FileProvider
 */
public class UpgradeFileProvider extends FileProvider {
}
