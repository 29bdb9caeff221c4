/*
 * File-system picker: a list backed by FileListAdapter starts from showDir(null), and tapping a
 * readable directory row descends into it. back delegates to the adapter so it can move up a
 * level, selections are read from the adapter, and OK reports type "file".
 */
package com.quavilin.eshare.choosefile.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quavilin.eshare.R;
import com.quavilin.eshare.choosefile.FileListAdapter;

import java.io.File;
import java.util.List;

public class ChooseFileGroup extends ChooseBaseGroup {
    private ListView listView;
    private FileListAdapter fileListAdapter;
    public  ChooseFileGroup(Context context, ViewGroup parent) {
        super(context, parent);
        initLayout(R.layout.choose_file);
        initButton();
        listView = (ListView) layout.findViewById(R.id.listView);
        fileListAdapter = new FileListAdapter(context);
        fileListAdapter.showDir(null );
        listView.setAdapter(fileListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag is expected to hold its File; rows with no File tag, plain files
                // and unreadable directories are ignored on tap.
                File file=(File)view.getTag();
                if(file!=null&&file.isDirectory()&&file.canRead()){
                    fileListAdapter.showDir(file);
                }
            }
        });
        type="file";
    }
    public boolean back(){
        // Passes on the adapter's result, which tells the caller whether the back press was
        // consumed.
        return fileListAdapter.back();
    }
    @Override
    public List<String> getSelectedFiles() {
        return fileListAdapter.getSelectedFiles();
    }

    @Override
    public List<String> getSelectedDirs() {
        return fileListAdapter.getSelectedDirs();
    }
}
