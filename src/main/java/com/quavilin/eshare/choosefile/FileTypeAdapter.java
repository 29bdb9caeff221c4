/*
 * Feeds the file-type list from three parallel resource string arrays: type keys, titles and info
 * lines. The titles come from the same filetypes array the activity's spinner shows. The row count
 * comes from the type keys, so the other arrays must be at least as long. Each row's icon and
 * background are picked from its type key.
 */
package com.quavilin.eshare.choosefile;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavilin.eshare.R;

public class FileTypeAdapter extends BaseAdapter {
    private Context context;
    private String[] titleArray;
    private String[] infoArray;
    private String[] typeArray;

    public FileTypeAdapter(Context context) {
        this.context=context;
        typeArray=context.getResources().getStringArray(R.array.filetypeArray);
        titleArray=context.getResources().getStringArray(R.array.filetypes);
        infoArray=context.getResources().getStringArray(R.array.filetypeInfos);
    }
    @Override
    public int getCount() {
        return typeArray.length;
    }

    @Override
    public Object getItem(int i) {
        return typeArray[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.choosefile_filetype_item, null);
        }
        setLogoAndText(position, convertView);
        return convertView;
    }

    private void setLogoAndText(int position,View view){
        ImageView logoImageView = (ImageView) view.findViewById(R.id.logoImageView);
        TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
        TextView infoTextView = (TextView) view.findViewById(R.id.infoTextView);

        // A type key outside the four cases leaves imageid at 0.
        int imageid = 0; String type=typeArray[position];
        switch (type){
            case "image":imageid=R.drawable.image;break;
            case "audio":imageid=R.drawable.music;break;
            case "video":imageid=R.drawable.video;break;
            case "file":imageid=R.drawable.dir;break;
        }
        Drawable drawable;
        // Only "file" uses the directory colour, matching directory rows in FileListAdapter; every
        // other type uses the media colour.
        if(type.equals("file")){
            drawable=new ColorDrawable(context.getResources().getColor(R.color.buttonbg2));
        }else{
            drawable=new ColorDrawable(context.getResources().getColor(R.color.buttonbg5));
        }
        logoImageView.setBackground(drawable);
        logoImageView.setImageResource(imageid);
        titleTextView.setText(titleArray[position]);
        infoTextView.setText(infoArray[position]);
    }
}
