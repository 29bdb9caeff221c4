/*
 * Supplies shared-file records, either the whole list or one record by id.
 */
package com.quavilin.eshare.handle;

import com.quavilin.eshare.dao.SharedFile;

import java.util.List;

public interface SourceShareFile {

    List<SharedFile> getShareFiles();
    SharedFile getShareFile(int id);
}
