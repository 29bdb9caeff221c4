/*
 * Callbacks the hosting context implements: groups and loaders cast their Context to this type to
 * report category changes, directory lists, OK or cancel, and panel visibility.
 */
package com.quavilin.eshare.choosefile.group;

import com.quavilin.eshare.choosefile.media.AbstractMediaLoader;

import java.util.List;
import java.util.Map;

public interface GroupUpdate  {
    public void groupChange(int position);
    public void spinnerUpdate(List<AbstractMediaLoader.MediaDir> list);
    public void dirChange(int position);
    public void okChoose(String type,List<String> dirs,List<String> files);
    public void cancelChoose();
    public void hideParent();
    public void showParent();
    public void showPreview(String type, List<Map<String, Object>> list,int position);
    public void hidePreview();
}
