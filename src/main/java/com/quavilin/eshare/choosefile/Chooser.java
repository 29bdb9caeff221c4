/*
 * Declares access to a chosen entry's filename and its File.
 */
package com.quavilin.eshare.choosefile;

import java.io.File;

public interface Chooser {
    String getFilename();
    File getFile();
}
