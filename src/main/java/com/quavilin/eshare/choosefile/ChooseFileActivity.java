/*
 * Runs the file-choosing screen by showing one group at a time from GroupFactory, indexed by the
 * position picked in the title bar spinner. Position -1 is the page with the spinner hidden. The
 * activity also acts as the GroupUpdate callback target: groups report spinner data, group
 * changes, previews and the final choice through it. Back presses close an open preview first,
 * then let the current group step back, then return to group -1, and only then leave the activity.
 * okChoose packs the selection into a result Intent, turning all-image or all-mp4 file paths into
 * MediaStore ids when every path resolves.
 */
package com.quavilin.eshare.choosefile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.quavilin.eshare.R;
import com.quavilin.eshare.TitlePanel;
import com.quavilin.eshare.choosefile.group.ChooseBaseGroup;
import com.quavilin.eshare.choosefile.group.ChooseFileTypeGroup;
import com.quavilin.eshare.choosefile.group.GroupFactory;
import com.quavilin.eshare.choosefile.group.GroupUpdate;
import com.quavilin.eshare.choosefile.media.AbstractMediaLoader;
import com.quavilin.eshare.choosefile.preview.AbstractMediaPreview;
import com.quavilin.eshare.choosefile.preview.ImagePreView;
import com.quavilin.eshare.choosefile.preview.VideoPreView;
import com.quavilin.util.FileStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseFileActivity extends Activity implements GroupUpdate {

    private ChooseBaseGroup chooseGroup;  //当前的选择组件
    private TitlePanel titlePanel;
    private ViewGroup dirSpinnerParent;
    private Spinner spinner;
    private ArrayAdapter spinnerAdapter;
    /**
     * -2 means no group has been shown yet; -1 is the group shown with the spinner hidden, and
     * other values are spinner item positions.
     */
    private int selectedTypePosition=-2;   //当前选择的类型
    private AbstractMediaPreview preview;     //预览
    private ViewGroup parentLayout;
    private GroupFactory groupFactory;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_file);
        titlePanel=findViewById(R.id.titlePanel);
        spinner =new Spinner(this);
        ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        spinner.setLayoutParams(lp);
        String[] stringArray = getResources().getStringArray(R.array.filetypes);
        spinnerAdapter=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,stringArray);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The equality check also swallows the callback caused by setSpinnerValue's own
                // setSelection, because selectedTypePosition already holds that position.
                if(selectedTypePosition!=position){  //位置不同
                    // The first callback arrives while nothing is shown, so it opens group -1
                    // instead of the reported item.
                    if(selectedTypePosition==-2){
                        showGroup(-1);
                    }else{
                        showGroup(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        Log.d("titlepan","arr="+stringArray);
        titlePanel.addAction(spinner);
        titlePanel.setTitle("选择文件");
        titlePanel.setOnBackButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressBackButton();
            }
        });
        parentLayout=findViewById(R.id.groupParent);
        groupFactory=new GroupFactory(this,parentLayout);
    }

    private void clearGroup(){
        Log.d("clearGroup","chooseGroup="+chooseGroup);
        if(chooseGroup!=null){
            chooseGroup.close();
        }
    }

    /**
     * Repeating the current position does nothing. Otherwise the old group is closed before the
     * factory builds the new one, and the spinner is synced afterwards.
     */
    public void showGroup(int position){
        if(position!=selectedTypePosition){
            selectedTypePosition=position;
            clearGroup();
            chooseGroup= groupFactory.getGroup(position);
            setSpinnerValue(position);
        }
    }

    private void setSpinnerValue(int position){
        //设置页面Spinner
        if(position==-1){
            spinner.setVisibility(View.GONE);
        }else{
            spinner.setVisibility(View.VISIBLE);
        }
        // Selecting only on a difference avoids a redundant selection and the listener call it
        // would trigger.
        if(spinner.getSelectedItemPosition()!=position){
            spinner.setSelection(position);
        }
    }

    private void onClickFileType(int position){
    }

    /**
     * Order matters: an open preview closes first. A group other than ChooseFileTypeGroup then
     * gets back(), and when it reports false, group -1 is shown. With no group, or the type group,
     * the activity handles back normally.
     */
    private void onPressBackButton(){
        if(preview!=null){
            hidePreview();
        }else if(chooseGroup!=null && !(chooseGroup instanceof ChooseFileTypeGroup)){
            if(!chooseGroup.back()){
                showGroup(-1);
            }
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        onPressBackButton();
    }

    @Override
    public void spinnerUpdate(List<AbstractMediaLoader.MediaDir> list) {
        // Forwards the media directory list to the current group, so a group must already be
        // shown.
        chooseGroup.initMediaDirs(list);
    }

    //隐藏父面板
    @Override
    public void hideParent() {

    }

    //显示父面板
    @Override
    public void showParent() {

    }

    @Override
    public void dirChange(int position) {

    }

    @Override
    public void groupChange(int position) {
        showGroup(position);
    }


    @Override
    public void showPreview(String type, List<Map<String, Object>> list, int position) {
        // The group is hidden rather than closed, so hidePreview can show it again unchanged.
        // "image" gets ImagePreView, and every other type gets VideoPreView.
        chooseGroup.hide();
        if(type.equals("image")){
            preview=new ImagePreView(this,parentLayout);
        }else{
            preview=new VideoPreView(this,parentLayout);
        }
        preview.setList(list);
        preview.show(position);
        spinner.setVisibility(View.GONE);
    }

    @Override
    public void hidePreview() {
        // Expects an open preview; onPressBackButton checks this before calling. Clearing the
        // field is what lets the next back press reach the group.
        preview.close();
        preview=null;
        chooseGroup.show();
        spinner.setVisibility(View.VISIBLE);
    }

    @Override
    public void okChoose(String type,List<String> dirs,List<String> files) {
        // At least one of dirs or files must be non-empty. Otherwise a toast is shown and the
        // activity stays open.
        if((dirs!=null && dirs.size()!=0) || (files!=null && files.size()!=0)){
            Intent intent=new Intent();
            //如果类型为空或为file
            if(type==null){
                type="";
            }
            // Only a pure file selection with a blank or "file" type is converted. Here files is
            // non-empty, because dirs is empty and the check above passed.
            if((dirs==null || dirs.size()==0) && (type.equals("") || type.equals("file"))){
                if(isAllImage(files)){
                    List<String> listId=pathToMediaId(files,"image");
                    // The ids replace the paths only when every path matched. For example, 3 paths
                    // yielding 2 ids keeps the paths and the original type.
                    if(listId.size()==files.size()){
                        files=listId;
                        type="image";
                    }
                }else if(isAllVideo(files)){
                    List<String> listId=pathToMediaId(files,"video");
                    if(listId.size()==files.size()){
                        files=listId;
                        type="video";
                    }
                }
            }

            // Lists are sent as single strings joined with "|", and a null or empty list becomes
            // "".
            intent.putExtra("type",type);
            intent.putExtra("dirs",this.listToString(dirs,null));
            intent.putExtra("files",this.listToString(files,null));
            setResult(RESULT_OK, intent);
            finish();
        }else{
            Toast.makeText(this,"您没有选中任何文件或文件夹",Toast.LENGTH_SHORT).show();
        }
    }

    //文件路径集合转MediaId集合
    private List<String> pathToMediaId(List<String> listPath,String medialType){
        // Runs one query per path, matching the DATA column exactly, and takes the id from the
        // first row. Paths without a row are skipped, so the result can be shorter than the input.
        // An unknown media type returns an empty list.
        List<String> listId=new ArrayList<>(listPath.size());
        Uri uri=null;String[] projection=null,selelctionArgs=new String[1];String selection="";Cursor cursor=null;
        if(medialType.equals("image")){
            uri=MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            projection=new String[]{MediaStore.Images.Media._ID};
            selection=MediaStore.Images.Media.DATA+"=?";
        }else if(medialType.equals("video")){
            uri=MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            projection=new String[]{MediaStore.Video.Media._ID};
            selection=MediaStore.Video.Media.DATA+"=?";
        }else{
            return listId;
        }
        for(String path:listPath){
            selelctionArgs[0]=path;
            cursor=getContentResolver().query(uri,projection,selection,selelctionArgs,null);
            // The selectionArgs array is reused across iterations; only its single slot changes
            // for each path.
            if(cursor.moveToNext()){
                listId.add(cursor.getString(0));
            }
            cursor.close();
        }
        return listId;
    }

    //判断所有文件是否均为图片
    private boolean isAllImage(List<String> listFile){
        // The extension is lowercased before comparing, so "A.JPG" counts. An empty list returns
        // true.
        boolean isAllImage=true;String ext;
        for(String fname:listFile){
            ext= FileStringUtils.getFileExt(fname).toLowerCase();
            if(!ext.equals("jpg") && !ext.equals("png") && !ext.equals("gif")){
                isAllImage=false;
                break;
            }
        }
        return isAllImage;
    }

    //判断所有文件是否均为视频
    private boolean isAllVideo(List<String> listFile){
        boolean isAllVideo=true;String ext;
        for(String fname:listFile){
            ext= FileStringUtils.getFileExt(fname).toLowerCase();
            if(!ext.equals("mp4")){
                isAllVideo=false;
                break;
            }
        }
        return isAllVideo;
    }


    //list转字符串
    private String listToString(List<String> list,String divider){
        // For example, ["a","b"] with a null divider gives "a|b", and a null or empty list gives
        // "".
        String nameList="";
        if(list!=null && list.size()!=0){
            if(divider==null){
                divider="|";
            }
            StringBuilder builder=new StringBuilder();
            boolean isFirst=true;
            for(String name:list){
                if(isFirst){
                    isFirst=false;
                }else{
                    builder.append(divider);
                }
                builder.append(name);
            }
            nameList=builder.toString();
        }
        return nameList;
    }

    @Override
    public void cancelChoose() {
        // Finishes with RESULT_CANCELED and no data Intent.
        setResult(RESULT_CANCELED);
        finish();
    }
}
