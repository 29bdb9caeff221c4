/*
 * Spinner that lists media directories in a popup and passes picks to a chooser group.
 * setMediaDirs builds a fresh adapter over the given list and shows the first entry's name. A tap
 * updates the label, moves the radio mark and calls the group's changeDir with the same position.
 * initViews sizes the popup to the screen width and, in portrait, to half the screen height.
 */
package com.quavilin.eshare.choosefile.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quavilin.eshare.MySpinner;
import com.quavilin.eshare.R;
import com.quavilin.eshare.choosefile.group.ChooseBaseGroup;

import java.util.List;

public class DirsSpinner extends  MySpinner{
    private TextView textTextView;
    private DirsAdapter dirsAdapter;
   private ChooseBaseGroup chooseGroup;
    public DirsSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("myspinnerdirs","cc2="+getChildCount());

    }
    /**
     * May be left null; taps then only update the label and the radio mark.
     */
    public void setChooseGroup(ChooseBaseGroup chooseGroup){
        this.chooseGroup=chooseGroup;
    }
    @Override
    protected void initViews() {
        textTextView=(TextView)findLayoutViewById(R.id.textTextView);
      Log.d("myspinnerdirs","textTextView="+textTextView.getText());
        WindowManager manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
       // For example, a 1080x1920 portrait screen gives a 1080x960 popup, while landscape keeps
       // the full height.
       if(height>width){
           height/=2;
       }
        setPopupWidthHeight(width,height);
    }
    public void setMediaDirs(List<AbstractMediaLoader.MediaDir> list){
        // The adapter keeps the caller's list rather than a copy, and each new adapter resets the
        // checked position to 0.
        dirsAdapter=new DirsAdapter(getContext(),list);
        setAdapter(dirsAdapter);
        if(list.size()>0){
            textTextView.setText(list.get(0).getDirname());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        super.onItemClick(parent,view,position,id);
        // The position indexes the adapter's list directly, so it matches the loader's
        // mediaDirList index when that list was passed in.
        AbstractMediaLoader.MediaDir md=(AbstractMediaLoader.MediaDir)dirsAdapter.list.get(position);
        String dirname=md.getDirname();
        textTextView.setText(dirname);
        dirsAdapter.setCheckedPositon(view,position);
        if(chooseGroup!=null){
            chooseGroup.changeDir(position);
        }
    }
    /**
     * Adapter over MediaDir entries; getItem and getItemId return placeholders, so callers read
     * list directly.
     */
    private static class DirsAdapter extends BaseAdapter{
        private Context context;
        private List<AbstractMediaLoader.MediaDir> list;
        private RadioButton checkedRadio=null;
        /**
         * Starts at 0, the first entry, which is the "all" entry when the loader built the list.
         */
        private int checkPostion=0;

        public DirsAdapter(Context context, List<AbstractMediaLoader.MediaDir> list) {
            this.context=context;
            this.list=list;
        }
        @Override
        public int getCount() {
         return list.size();
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) { return 0; }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.choose_mediadir_item, null);
            }
            AbstractMediaLoader.MediaDir md=list.get(position);
            ImageView iv=(ImageView)convertView.findViewById(R.id.logoImageView);
            Bitmap bitmap=md.getBitmap();

            if(bitmap==null){
                // The view is reused, so the image is shown again for a directory with a bitmap.
                iv.setVisibility(GONE);
            }else{
                iv.setVisibility(VISIBLE);
                iv.setImageBitmap(bitmap);
            }
            TextView titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
           String dirinfo= md.getDirname();

            // A count is shown only when positive, for example "Music(12)", so the "all" entry
            // with -1 shows just its name.
            if(md.getCount()>0){
                dirinfo+="("+md.getCount()+")";
            }
            titleTextView.setText(dirinfo);
            TextView infoTextView=(TextView)convertView.findViewById(R.id.infoTextView);
            infoTextView.setText(md.getDir());

            RadioButton rb=(RadioButton)convertView.findViewById(R.id.dirRadioButton) ;

            if(rb!=null){
                // Rebinding sets the radio from checkPostion, so a recycled row does not keep a
                // stale mark.
                rb.setChecked(position==checkPostion);
            }

            return convertView;
        }
        /**
         * Does nothing for the already-checked position. Before any tap checkedRadio is null, so
         * row 0's mark clears only when getView rebinds that row.
         */
        public void setCheckedPositon(View v,int position){
            if(position!=checkPostion){
                if(checkedRadio!=null){
                    checkedRadio.setChecked(false);
                }
                RadioButton rb=(RadioButton)v.findViewById(R.id.dirRadioButton) ;
                if(rb!=null) {
                    rb.setChecked(true);
                }
                checkedRadio=rb;
                checkPostion=position;
            }
        }
    }

}
