/*
 * Binds a list of SharedFile records to rows that each show a PreviewView, a summary line and an
 * open/closed SwitchButton. Toggling a switch writes the new state into the record and persists it
 * through ShareFileDao. An optional placeholder layout is shown whenever the list is empty and
 * hidden otherwise; this is rechecked after construction, removal and update.
 */
package com.quavilin.eshare;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavilin.eshare.dao.ShareFileDao;
import com.quavilin.eshare.dao.SharedFile;

import java.util.ArrayList;
import java.util.List;

public class ShareListAdapter extends BaseAdapter {
    private List<SharedFile> list;
    private Context context;
    private ViewGroup noItemShowedLayout;

    public  ShareListAdapter(Context context, List<SharedFile> list,ViewGroup noItemShowedLayout){
        // A null list becomes an empty one so that getCount and checkEmpty work.
        this.list=list==null?new ArrayList<SharedFile>():list;
        this.context=context;
        if (noItemShowedLayout!=null)
            this.noItemShowedLayout=noItemShowedLayout;
        checkEmpty();
    }

    public void removeItem(int position){
        list.remove(position);
        notifyDataSetChanged();
        checkEmpty();
    }

    private void checkEmpty() {
        if (noItemShowedLayout==null)
            return;
        if (getCount()==0)
            noItemShowedLayout.setVisibility(View.VISIBLE);
        else
            noItemShowedLayout.setVisibility(View.GONE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    /**
     * Every row reports id 0; the binding code relies on the file id kept in the row's view tag
     * instead.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if(convertView==null)
            v= LayoutInflater.from(context).inflate(R.layout.share_item,null);
        else
            v=convertView;
        initData(position, v);
        return v;
    }

    private void initData(int position, View v) {
        // When a recycled row already shows this file, only the switch state is refreshed;
        // otherwise every child view is rebound.
        SharedFile sharedFile= list.get(position);
        SwitchButton turnButton=(SwitchButton)v.findViewById(R.id.turnButton);
        // the view's tag holds the id of the shared file it currently shows
        if(v.getTag()==null||sharedFile.getId()!=(int)v.getTag()) {
            v.setTag(sharedFile.getId());
            PreviewView previewView = (PreviewView) v.findViewById(R.id.previewView);
            // The switch's tag holds the row position so the shared listener can find the record.
            // It is set together with the listener before setChecked, so a change event fired by
            // setChecked updates this row's own record.
            turnButton.setTag(position);
            turnButton.setOnCheckedChangeListener(onCheckedChangeListener);
            turnButton.setChecked(sharedFile.isOpen());
            String[] dirArray = sharedFile.getDirArray();
            String[] fileArray = sharedFile.getFileArray();
            previewView.setPositon(position);
            previewView.setFileList(sharedFile.getType(), dirArray, fileArray);
            TextView outlineText = (TextView) v.findViewById(R.id.outlineText);
            String outline = null;
            // With no folders, image, video and audio types are summarized as the file count
            // followed by the type label; for example, 5 audio files gives "5" followed by the
            // audio label. Any other case falls back to folder and file counts.
            if (dirArray == null || dirArray.length == 0) {
                String type = sharedFile.getType();
                if (type.equals("image"))
                    outline = "图片";
                else if (type.equals("video"))
                    outline = "视频";
                else if (type.equals("audio"))
                    outline = "音频";
                if (outline != null)
                    outline = fileArray.length + "个" + outline;
            }
            if (outline == null)
                outline = dirArray.length + "个文件夹 " + fileArray.length + "个文件";
            outlineText.setText(outline);
        }else{
            // the same file may now stand at another position
            turnButton.setTag(position);
            turnButton.setChecked(sharedFile.isOpen());
        }
    }

    private SwitchButton.OnCheckedChangeListener onCheckedChangeListener=new SwitchButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
            // A switch that was never bound has no tag and is ignored.
            Integer position=(Integer)switchButton.getTag();
            if (position!=null) {
                SharedFile sf= list.get(position);
                sf.setOpen(isChecked);
                ShareFileDao.setSharedFileOpen(sf.getId(), isChecked);
            }
        }
    };

    /**
     * Keeps the caller's list reference, so later removeItem calls change that list.
     */
    public void update(List<SharedFile> list){
        this.list=list;
        notifyDataSetChanged();
        Log.w("shareAdapter update","update listzie="+list.size());
        checkEmpty();
    }
}
