/*
 * Lists one directory for selection: readable, non-hidden subdirectories first, then files, each
 * group sorted by File's natural order. A boolean array parallel to the list holds each row's
 * checkbox state, and a shared listener writes into it using the row position stored in the
 * checkbox tag. back() moves to the parent directory, and the getSelected methods return absolute
 * paths of checked entries by walking the list and the array together.
 */
package com.quavilin.eshare.choosefile;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.eshare.R;
import com.quavilin.util.FileStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListAdapter extends BaseAdapter implements BackInterface,SelectedInterface{
    private Context context;
    private List<File> fileList;
    private File dir;
    /**
     * Indexed like fileList. It is replaced only when a new listing is non-empty; an empty listing
     * keeps the old array, which is never read because the count is then 0.
     */
    private boolean[] filesChecked;     //每个文件是否被选中

    public FileListAdapter(Context context) {
        this.context=context;
        // The constructor skips notification, since no observer can be registered yet.
        showDir(null,false);
    }

    public void showDir(File dir){
        showDir(dir,true);
    }

    private void showDir(File dir,boolean notify){
        // A null directory falls back to the external storage root.
        if(dir==null){
            dir=Environment.getExternalStorageDirectory();
        }
        Log.d("showDir","dir="+dir.getAbsolutePath());
        this.dir=dir;
        // listFiles returns null for paths that cannot be listed; they show as empty.
        File[] fileArray=dir.listFiles();
        if(fileArray==null){
            fileArray=new File[0];
        }
        List<File> dirs=new ArrayList<>(fileArray.length);
        List<File> files=new ArrayList<>(fileArray.length);
        //将文件和文件夹分开
        for(File f:fileArray){
            // Unreadable and hidden entries are left out, so they can never be selected.
            if(f.canRead() && !f.isHidden()){
                if(f.isDirectory()){
                    dirs.add(f);
                }else{
                    files.add(f);
                }
            }
        }
        Collections.sort(dirs);
        Collections.sort(files);
        fileList=new ArrayList<>(dirs.size()+files.size());
        fileList.addAll(dirs);
        fileList.addAll(files);

        if(fileList.size()>0){
            filesChecked=new boolean[fileList.size()];
        }
        if(notify){
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.choosefile_filelist_item, null);
        }
        setFileInfo(position, convertView);
        return convertView;
    }

    private void setFileInfo(int position,View view){
        ImageView logoImageView = (ImageView) view.findViewById(R.id.logoImageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView infoTextView = (TextView) view.findViewById(R.id.infoTextView);
        CheckBox checkBox= (CheckBox) view.findViewById(R.id.checkBox);

        File file = fileList.get(position);
        if (file.isDirectory()) {
            logoImageView.setImageResource(R.drawable.dir);
            logoImageView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.buttonbg2)));
        } else {
            //不同类型文件显示不同的图标
            String filename=file.getName();
            // A name without a dot makes lastIndexOf return -1, so the whole name is used. For
            // example, "README" becomes "readme" and gets the plain file icon.
            String ext=filename.substring(filename.lastIndexOf(".") + 1).toLowerCase();
            int imageid;
            if(ext.equals("jpg") || ext.equals("png") || ext.equals("gif")){
                imageid=R.drawable.image;
            }else if(ext.equals("mp4") || ext.equals("flv") || ext.equals("rmvb") || ext.equals("mp4") || ext.equals("rm")){
                imageid=R.drawable.video;
            }else if(ext.equals("mp3") || ext.equals("wma") || ext.equals("ogg") || ext.equals("wav")){
                imageid=R.drawable.music;
            }else{
                imageid=R.drawable.file;
            }
            logoImageView.setImageResource(imageid);
            logoImageView.setBackground(new ColorDrawable(context.getResources().getColor(R.color.buttonbg5)));
        }
        titleTextView.setText(file.getName());

        //设置info
        String info="";
        if(file.isFile()){
            info=FileStringUtils.fileLength(file.length())+" "+FileStringUtils.timeToString(file.lastModified());
        }
        infoTextView.setText(info);
        // The tag is set before setChecked. On a recycled view, the listener then fires with the
        // new position and writes the same value back into its own slot.
        checkBox.setTag(position);
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        checkBox.setChecked(filesChecked[position]);
        view.setTag(file);
    }

    private CheckBox.OnCheckedChangeListener onCheckedChangeListener=new CheckBox.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // One listener serves every row and tells the rows apart only by the Integer position
            // tag.
            int position=(Integer)buttonView.getTag();
            filesChecked[position]=isChecked;
        }
    };

    @Override
    public boolean back() {
        if(dir!=null){
            File parent=dir.getParentFile();
            if(parent!=null && parent.canRead()){
               showDir(parent);
               return true;
            }
        }
        return false;
    }

    /**
     * Empties the list without notifying observers.
     */
    public void clear(){
        fileList.clear();
    }

    @Override
    public List<String> getSelectedDirs() {
        // pos tracks the list index so each entry is checked against its own filesChecked slot.
        List<String> list=new ArrayList<>();
        int pos=0;
        for(File f:fileList){
            if(f.isDirectory() && filesChecked[pos]){
                list.add(f.getAbsolutePath());
            }
            pos++;
        }
        return list;
    }

    @Override
    public List<String> getSelectedFiles() {
        List<String> list=new ArrayList<>();
        int pos=0;
        for(File f:fileList){
            if(f.isFile() && filesChecked[pos]){
                list.add(f.getAbsolutePath());
            }
            pos++;
        }
        return list;
    }

}
