package com.obvavik.peakyblinders;

import android.support.v4.content.FileProvider;

/**
 * Subclass of FileProvider.
 */
public class FileProviderWrapper extends FileProvider {
}
