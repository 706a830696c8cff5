package com.almetix.commonrequestauthority;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class AppRegister extends AsyncTask<Void, Integer, SparseArray<String>> implements AlmetixConstant {
    private final static String TAG = "AppRegister";
    /**
     * When true, onPostExecute logs the raw result key and value.
     */
    protected boolean DEBUG = false;
    protected static String licFilePath;
    protected AlertDialog alertDialog;

    protected SparseArray<String> error_info;
    protected ProgressDialogListener progressDialogListener;

    /**
     * Days left, parsed only when the result code is 200.
     */
    protected long validTime;

    protected Context context;

    /**
     * Delegate that does the background work; only the constructor sets it.
     */
    private AppRegister appRegister;

    public AppRegister() {
    }

    public AppRegister(Context context, String mCopyRight, String mRegisterProductTypeValue, String mRegisterTypeValue, String extsInfo) {
        this.context = context;
        // Must run before the delegate is chosen, because licFilePath is passed to getInstance.
        init();
        if (!TextUtils.isEmpty(mCopyRight)) {
            try {
                // Copyright strings that decrypt with the AES key use the newer registration flow
                String coy = IOSAES.decrypt( mCopyRight, "<AES_KEY>", 0);
                // A null decrypt result selects the older AlmeTixPermitManage flow.
                boolean isNewRegister = coy == null ? false : true;
                if (isNewRegister) {
                    Log.v(TAG, "AppRegisterTask");
                    appRegister = AppRegisterTask.getInstance(context, mCopyRight, licFilePath, mRegisterProductTypeValue, mRegisterTypeValue, extsInfo);
                } else {
                    Log.v(TAG, "AlmeTixPermitManage");
                    appRegister = AlmeTixPermitManage.getInstance(context, mCopyRight, licFilePath, extsInfo);
                }
                // Any exception from decryption, delegate creation or execute is shown as a dialog
                // with an Exit button, and no task runs.
                execute();
            } catch (Exception e) {

                Log.e(TAG, "AppRegister Exception=" + e.toString());
                showDialog("提示", "注册异常：" + e.toString(), true, false);
            }
        } else {
            showDialog("提示", "注册授权信息为空！", true, false);
        }
    }


    private void init() {
        // Creates the app's folder under the package name if it is missing; the licence file path
        // is built inside it.
        String path = "/sdcard/Android/data/" + context.getPackageName();
        File file2 = new File(path);
        if (!file2.exists()) {
            file2.mkdirs();
        }
        licFilePath = path + "/iApp.lic";
        error_info = new SparseArray<String>();
        error_info.put(100, "试用许可已到期，请联系示例公司！");
        error_info.put(101, "授权文件时间无效，且网络异常！");
        error_info.put(102, "期限许可已到期，请联系示例公司！");
        error_info.put(103, "授权文件时间无效！");
        // Codes 104 and 300 are prefixes; onPostExecute appends the reason taken from the result
        // value.
        error_info.put(104, "注册失败，原因：");
        error_info.put(105, "单位名称、授权码、设备唯一号匹配不成功！系统将自动删除本地注册文件！");
        error_info.put(106, "网络异常！");
        error_info.put(107, "注册授权信息为空！");
        error_info.put(110, "注册授权信息异常！");
        error_info.put(300, "注册失败，原因：");

        error_info.put(108, "产品不匹配！");
        error_info.put(109, "本地授权文件异常，请手动删除后再操作！");
        error_info.put(111, "期限许可未生效！");

    }

    @Override
    protected SparseArray<String> doInBackground(Void... params) {
        // Only the delegate's doInBackground is called, so this instance's onPostExecute handles
        // the result.
        return appRegister.doInBackground(params);
    }


    public void setDialogListener(ProgressDialogListener progressDialogListener) {
        this.progressDialogListener = progressDialogListener;
    }

    public interface ProgressDialogListener {
        void onExitDialog();

    }

    /**
     * Dismisses the dialog if one was built, then always finishes the given activity.
     */
    public void closeDialog(Activity activity) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        activity.finish();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected void onPostExecute(SparseArray<String> result) {
        super.onPostExecute(result);
        // Only the first entry of the result is read, so the delegate must return at least one.
        int register_result_key = result.keyAt(0);
        String register_result_value = result.valueAt(0);
        String[] arrays = register_result_value.split(",");
        // With three or more comma-separated parts the third is used, otherwise the first: "a,b,7"
        // gives "7" and "15" gives "15".
        String res = arrays.length > 2 ? arrays[2] : arrays[0];
        if (DEBUG) {
            Log.v(TAG, "test register_result_key:" + register_result_key + ",register_result_value==" + register_result_value);
        }
        String alertDialogTitle = "";
        String alertDialogMessage = "";
        boolean cancelable = false;
        boolean isRegisterSuccess = false;
        boolean needAddExitBtn = false;
        // Codes 201 and 202 mean success and show no dialog.
        if (register_result_key == 201 || register_result_key == 202) {
            isRegisterSuccess = true;
        } else if (register_result_key == 200) {
            // For example, a value of "x,y,7" sets validTime to 7 and shows a cancelable reminder
            // without an Exit button.
            validTime = Long.parseLong(res);
            alertDialogTitle = "温馨提示";
            alertDialogMessage = "示例公司：您的软件还有" + validTime + "天将过期，请及时注册！";
            cancelable = true;
        } else if (register_result_key == 104 || register_result_key == 300) {
            alertDialogTitle = "注册失败";
            alertDialogMessage = error_info.get(register_result_key) + res;
            needAddExitBtn = true;
        } else {
            alertDialogTitle = "提示";
            // Codes missing from error_info fall back to a generic unknown-error message.
            if (!TextUtils.isEmpty(error_info.get(register_result_key))) {
                alertDialogMessage = error_info.get(register_result_key);
            } else {
                alertDialogMessage = "未知异常";
            }
            needAddExitBtn = true;
        }
        if (!isRegisterSuccess) {
            showDialog(alertDialogTitle, alertDialogMessage, needAddExitBtn, cancelable);
        }
    }

    private void showDialog(String title, String msg, boolean needAddExitBtn, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        if (needAddExitBtn) {
            // The null listener is replaced after show(); a listener set through getButton does
            // not dismiss the dialog automatically, so it stays open until closeDialog or the exit
            // listener handles it.
            builder.setPositiveButton("退出", null);

        }
        alertDialog = builder.create();
        alertDialog.setCancelable(cancelable);
        boolean bool = true;
        if (bool) {
            alertDialog.show();
            // getButton is called after show() because the dialog's buttons are not available
            // before it is shown.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (progressDialogListener != null) {
                        progressDialogListener.onExitDialog();
                    }
                }
            });
        }
    }

    private boolean isRunning(Context ctx) {
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        // Returns true as soon as any running task's base activity belongs to this package.
        for (ActivityManager.RunningTaskInfo ti : tasksInfo) {
            if (ctx.getPackageName().equalsIgnoreCase(ti.baseActivity.getPackageName()))
                return true;
        }
        return false;
    }

    public boolean checkNetConnected() {
        boolean isConn = false;
        HttpURLConnection urlConn = null;
        URL objUrl = null;
        try {
            objUrl = new URL("http://register.example:8080/iWebRegister");
            urlConn = (HttpURLConnection) objUrl.openConnection();
            // Connect and read timeouts of 3 and 5 seconds bound how long this call blocks, so it
            // should run off the main thread.
            urlConn.setRequestMethod("POST");
            urlConn.setConnectTimeout(3000);
            urlConn.setReadTimeout(5000);
            if (urlConn.getResponseCode() == 200) {

                isConn = true;
            }

        } catch (Exception e) {
            // Any failure, including a timeout, leaves isConn false.
            e.printStackTrace();
        }
        return isConn;
    }

    /**
     * Maps "0" to "3" to permanent, term, unlimited and trial licence labels; any other value
     * gives an empty string, and a null licType throws.
     */
    protected String getAuthorizationType(String licType) {
        String type = "";
        if (licType.equals("0")) {
            type = "永久许可";
        } else if (licType.equals("1")) {
            type = "期限许可";
        } else if (licType.equals("2")) {
            type = "无限许可";
        } else if (licType.equals("3")) {
            type = "试用许可";
        }
        return type;
    }

}
