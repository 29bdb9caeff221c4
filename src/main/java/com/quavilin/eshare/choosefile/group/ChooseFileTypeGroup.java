/*
 * First-level menu of file categories: a list from FileTypeAdapter whose tapped row position goes
 * to the host's groupChange. initButton is never called, so there is no OK or cancel handling, and
 * both selection getters return null.
 */
package com.quavilin.eshare.choosefile.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavilin.eshare.R;
import com.quavilin.eshare.choosefile.FileTypeAdapter;

import java.util.List;

public class ChooseFileTypeGroup extends ChooseBaseGroup {
    private ListView listView;

    public  ChooseFileTypeGroup(Context context, ViewGroup parent) {
        super(context, parent);
        initLayout(R.layout.choose_filetype);
        listView = (ListView) layout.findViewById(R.id.listView);
        FileTypeAdapter fileTypeAdapter = new FileTypeAdapter(context);
        listView.setAdapter(fileTypeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 ((GroupUpdate)context).groupChange(position);
            }
        });
    }

    @Override
    public List<String> getSelectedFiles() {
        return null;
    }

    @Override
    public List<String> getSelectedDirs() {
        return null;
    }
}
