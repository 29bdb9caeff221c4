/*
 * Main screen that lists shared file entries and runs a small HTTP server on the device's Wi-Fi
 * address. onCreate sets up the database and response helpers and fills the list from
 * ShareFileDao. It then binds a ServerSocket and starts a thread whose accept loop passes each
 * connection to a HandleSocketTask on the AsyncTask pool. Adding an entry goes through a storage
 * permission check, ChooseFileActivity and onActivityResult, which stores a SharedFile and reloads
 * the adapter. The upload switch writes the static MyApplication.canUpload flag, and onDestroy
 * clears it and closes the server socket, which ends the accept loop.
 */
package com.quavilin.eshare;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavilin.eshare.choosefile.ChooseFileActivity;
import com.quavilin.eshare.dao.ShareFileDao;
import com.quavilin.eshare.dao.SharedFile;
import com.quavilin.eshare.dao.SqlHelper;
import com.quavilin.eshare.handle.HandleSocket;
import com.quavilin.eshare.handle.HandleSocketTask;
import com.quavilin.eshare.handle.MyResponse;
import com.quavilin.util.CheckVersionUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MainActivity extends Activity implements SwitchButton.OnCheckedChangeListener {

    private ListView listView;
    private ImageView addButton;
    /**
     * Holds the port actually bound. startHttpService resets it to 80 and replaces it with each
     * fallback it tries.
     */
    private int port = 80;
    /**
     * Ports tried in order before random high ports are used; attempt i uses index i.
     */
    private int[] portArray = {80, 8800, 8801, 8802, 8803, 8804, 8805, 8806, 8807, 8808, 8809};
    /**
     * Matched in onActivityResult to recognise the file chooser's result.
     */
    private final int REQUESTCODE_CHOOSE_FILE = 100;
    /**
     * Matched in onRequestPermissionsResult for the storage permission requested by the add
     * button.
     */
    private final int REQUEST_PERMISSION_CODE = 200;
    private final int REQUEST_PERMISSION_CODE2 = 201;
    private ShareListAdapter shareListAdapter;
    private ViewGroup firstLayout;
    SwitchButton uploadSwitchButton;
    TextView hostTextView;
    TextView errorTextView;
    /**
     * Its #{host} placeholder is replaced with the server address once a port is bound.
     */
    String helpText;
    /**
     * Base URL shown to the user, built from localIP and port; the port is left out when it is 80.
     */
    private String host;
    /**
     * Wi-Fi IPv4 address, or the literal "error" when none could be read.
     */
    private String localIP;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MyApplication.initStatusBarColor(MainActivity.this);
        // These helpers are set up first, before the list query and the server start below.
        SqlHelper.initSqlHelper(getApplication());
        MyResponse.initData(this);

        addButton = (ImageView) findViewById(R.id.addButton);
        addButton.setOnClickListener(onAddButtonClick);

        listView = (ListView) findViewById(R.id.listView);
        firstLayout = (ViewGroup) findViewById(R.id.firstLayout);

        shareListAdapter = new ShareListAdapter(this, getShareFiles(), firstLayout);
        listView.setAdapter(shareListAdapter);
        // A long press asks for confirmation and then deletes the entry.
        listView.setOnItemLongClickListener(onShareListLongClickListener);

        uploadSwitchButton = (SwitchButton) findViewById(R.id.uploadSwitchButton);
        uploadSwitchButton.setOnCheckedChangeListener(this);
        hostTextView = (TextView) findViewById(R.id.hostTextView);
        errorTextView = (TextView) findViewById(R.id.errorTextView);

        //获取ip地址
        localIP = MyApplication.getWifiIP(getApplication());
        // Loaded before startHttpService, which substitutes the host into it; the help view is
        // filled only after that.
        helpText = getResources().getString(R.string.help1);
        // getWifiIP returns an empty string when Wi-Fi is off, so both null and empty mean no
        // address and the server is not started.
        if (localIP != null && !localIP.equals("")) {
            //有网络，启动http服务
            startHttpService();
        } else {
            // The placeholder value keeps localIP non-null; the error is shown both inline and in
            // a dialog.
            localIP = "error";
            errorTextView.setText(R.string.error_get_IP);
            showAlertMessage("错误", getString(R.string.error_get_IP));
        }
        ((TextView) findViewById(R.id.helpTextView)).setText(helpText);
        // Runs whether or not the server started.
        CheckVersionUtils.startCheckVersion(this, MyApplication.APP_NAME, MyApplication.APP_VERSION);



    }

    /**
     * Shows a dialog whose single button only closes it; a null title leaves the dialog untitled.
     */
    private void showAlertMessage(String title,String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(title!=null){
            builder.setTitle(title);
        }
        builder.setMessage(error);
        builder.setPositiveButton("确定",null);
        builder.show();
    }

    /**
     * The switch state goes straight into the static flag and is not saved to preferences here.
     */
    @Override
    public void onCheckedChanged(SwitchButton switchButton, boolean isChecked) {
        MyApplication.canUpload = isChecked;
    }

    public void onOpenAllListener(View v) {
        List<SharedFile> list = getShareFiles();
        if (list.size() == 0) {
            showMessage("您还没有添加分享");
            return;
        }
        ShareFileDao.openAll(true);
        refreshShareListView();
    }


    /**
     * Layout click handler; only the help button is handled, opening WebActivity with help.html in
     * the webname extra.
     */
    public void onViewClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.helpButton:
                Intent intent = new Intent();
                intent.setClass(this, WebActivity.class);
                intent.putExtra("webname", "help.html");
                startActivity(intent);
                break;
        }
    }


    /**
     * Reads the entries fresh from ShareFileDao on every call; both adapter creation and refresh
     * use it.
     */
    private List<SharedFile> getShareFiles() {
        return ShareFileDao.getSharedFileList();
    }

    private AdapterView.OnItemLongClickListener onShareListLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The entry id is read from the row view's tag, not from position or id.
            final int sfId = (int) view.getTag();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("您确定要删除此分享内容吗？");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletes from storage first, then re-queries so the list shows the deletion.
                    ShareFileDao.deleteShareFile(sfId);
                    refreshShareListView();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
            // Returning true consumes the long press, so no ordinary item click follows it.
            return true;
        }
    };

    public void onClick(View v) {
        Log.d("onclick", "v=" + v);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * The chooser's result arrives in onActivityResult under REQUESTCODE_CHOOSE_FILE.
     */
    private void startChooseActivity() {
        Intent intent = new Intent(this, ChooseFileActivity.class);
        startActivityForResult(intent, REQUESTCODE_CHOOSE_FILE);
    }

    private View.OnClickListener onAddButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // From Android 6.0 the storage permission is checked at runtime. If it is denied, it
            // is requested and the chooser opens from onRequestPermissionsResult instead. Older
            // versions grant it at install time, so the chooser opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //6.0申请权限
                int permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    startChooseActivity();
                } else if (permission == PackageManager.PERMISSION_DENIED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERMISSION_CODE);
                }


            } else {
                startChooseActivity();

            }


        }
    };

    private View.OnClickListener onOpenButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // an interrupted request gives empty arrays
        if (grantResults.length == 0) {
            return;
        }
        Log.d("onRequest", "PermissionsResult " + grantResults[0] + " 0" + " requestCode=" + requestCode + " permissions[0]=" + permissions[0]);
        // Only the add button's storage request is handled here.
        if (requestCode == REQUEST_PERMISSION_CODE && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Log.d("onRequest", "PermissionsResult " + grantResults[0] + " 0");
            // a refusal just leaves the chooser closed
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("onRequest", "PermissionsResult OOKK");
                startChooseActivity();
            }
        }
    }

    private void initPic() {

        Uri uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
        ContentResolver cr = getContentResolver();
        String[] selections = new String[]{
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE,
        };
        Cursor cursor = cr.query(uri, selections, null, null, null);
        while (cursor.moveToNext()) {
            System.out.println("---name=" + cursor.getString(0) + " id=" + cursor.getString(1) + " mime=" + cursor.getString(2));

        }
        cursor.close();
        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        cursor = cr.query(uri, selections, null, null, null);
        while (cursor.moveToNext()) {
            System.out.println("---name2=" + cursor.getString(0) + " id=" + cursor.getString(1) + " mime=" + cursor.getString(2));

        }


    }


    private void startHttpService() {
        port = portArray[0];
        int count = 0;
        boolean socketOK = false;

        while (count < 30) {
            Log.d("startSevice", "try count=" + count + "port=" + port);
            try {
                // A new socket is created only when none is open.
                if (serverSocket == null || serverSocket.isClosed()) {
                    serverSocket = new ServerSocket(port);
                }
                socketOK = true;
                Log.d("startSevice", "count=" + count + "port=" + port);
                break;
            } catch (Exception e) {
                count++;
                // count now indexes the next port; from count 11 the array is exhausted.
                if (count < portArray.length) {
                    port = portArray[count];
                } else {
                    // Math.random() is in [0,1), so after truncation the port falls in 60000 to
                    // 65535.
                    port = (int) (60000 + Math.random() * 5536);
                }
                continue;

            }
        }
        // After 30 failed binds only a toast appears; host stays null and the help text keeps its
        // placeholder.
        if (!socketOK) {
            showMessage("开启失败");
        } else {
            host = "http://" + localIP;
            // 80 is the HTTP default port, so it is omitted from the URL.
            if (port != 80) {
                host += ":" + port;
            }
            helpText = helpText.replace("#{host}", host);
            hostTextView.setText(host);
            //启动http服务
            new Thread() {
                public void run() {
                    // accept blocks, so the loop runs on its own thread rather than the UI thread.
                    serviceBackground();
                }
            }.start();

        }

    }

    /**
     * Closing the socket also makes the pending accept in serviceBackground throw, which ends that
     * thread's loop. A failure to close is only printed.
     */
    private void closeHttpService() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private ServerSocket serverSocket;

    /**
     * Accepts connections until accept throws, normally when the socket is closed. Each connection
     * is dispatched without waiting for it to finish.
     */
    private void serviceBackground() {
        try {

            while (true) {
                Socket socket = this.serverSocket.accept();
                handleHttpBackground(socket);
            }
        } catch (IOException e) {
            Log.d("service background ioe", e.getMessage());
        }
    }

    /**
     * Each connection runs on the AsyncTask thread pool, so several requests can be served at once
     * while the accept loop carries on. HandleSocket receives this activity along with the socket.
     */
    private void handleHttpBackground(Socket socket) {
        HandleSocket handleSocket = new HandleSocket(this, socket);
        HandleSocketTask task = new HandleSocketTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, handleSocket);

    }

    private void initShareList() {

    }

    /**
     * The chooser returns its selection in the dirs, files and type string extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_CHOOSE_FILE && resultCode == RESULT_OK) {
            String dirs = data.getStringExtra("dirs");
            String files = data.getStringExtra("files");
            String type = data.getStringExtra("type");
            Log.d("onresult", "dirs=" + dirs);
            Log.d("onresult", "files=" + files);
            // The extras are stored unchanged in a new entry marked open and stamped with the
            // current time; the list is then re-read.
            SharedFile sf = new SharedFile();
            sf.setDirs(dirs);
            sf.setFiles(files);
            sf.setTitle("title12");
            sf.setInfo("");
            sf.setType(type);
            sf.setOpen(true);
            sf.setCreatedAt(getDateString(null));
            ShareFileDao.addSharedFile(sf);
            refreshShareListView();
        }

    }

    /**
     * Re-queries the DAO and passes the whole list to the adapter rather than editing rows in
     * place.
     */
    public void refreshShareListView() {
        shareListAdapter.update(getShareFiles());
    }

    /**
     * The static upload flag outlives this activity, so it is reset here along with closing the
     * server socket.
     */
    @Override
    protected void onDestroy() {
        MyApplication.canUpload = false;
        closeHttpService();
        super.onDestroy();
    }

    private String getHost() {
        InetAddress ia = null;
        try {
            ia = InetAddress.getLocalHost();
            return ia.getHostAddress();
        } catch (Exception e) {
        }
        return null;
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }


    /**
     * A null date means now. A new formatter is built on each call, so this static method needs no
     * shared formatter. It uses the default time zone, and HH is the 24-hour field.
     */
    public static String getDateString(Date d) {
        if (d == null) {
            d = new Date();
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return f.format(d);

    }


}
