/*
 * Declares getters for selected directory and file paths as string lists.
 */
package com.quavilin.eshare.choosefile;

import java.util.List;

public interface SelectedInterface {
    List<String> getSelectedDirs();
    List<String> getSelectedFiles();
}
