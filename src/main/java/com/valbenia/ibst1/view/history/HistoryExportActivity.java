/*
 * Shows the time span covered by a device's history samples and turns those samples into a PDF
 * that is offered for sharing. The first and last sample times fill two calendar switches whose
 * arrow buttons are hidden. The first sample time comes in with the launch bundle, and the samples
 * are spaced by the device's logging interval in minutes. Tapping export asks for storage write
 * permission, shows a loading dialog and starts HistoryPdfActivity with the same samples. Its
 * result carries the PDF path, which goes to a share chooser, and the file is deleted once the
 * chooser returns.
 */
package com.valbenia.ibst1.view.history;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.bean.DeviceBean;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.view.history.widget.ViewHistoryCalendarSwitch;
import com.valbenia.ibst1.view.setting.widget.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class HistoryExportActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code whose result carries the path of the PDF that HistoryPdfActivity built.
     */
    private static final int HISTORY_CREATE_PDF = 0x3;
    /**
     * Request code for the share chooser; its result only triggers deletion of the shared PDF.
     */
    private static final int HISTORY_EXPORT_PDF = 0x2;

    private static final int REQUEST_CODE_STORAGE_PERMISSIONS = 1;

    private ImageView backImage;

    private ViewHistoryCalendarSwitch viewHistoryCalendarSwitch_From, viewHistoryCalendarSwitch_To;

    private String address;
    /**
     * Raw readings in tenths of a unit, one per logging interval, starting at beginTime.
     */
    private ArrayList<Integer> list;
    /**
     * Time of the first sample in epoch milliseconds.
     */
    private long beginTime;

    /**
     * Minutes between samples, read from the device record and forced to at least 1.
     */
    private int interval;
    private ArrayList<Map<String, Object>> dataListTemp = new ArrayList<>();
    private LoadingDialog loadingDialog;
    /**
     * Path of the generated PDF, kept between the create result and the share result so the file
     * can be deleted afterwards.
     */
    private String filePathPdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here and reused: exportDATA shows it and the HISTORY_CREATE_PDF result
        // dismisses it.
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setDialogText(getString(R.string.saving));
    }

    @Override
    public int bindLayout() {
        return R.layout.activity_history_export;
    }

    @Override
    public View bindView() {
        return null;
    }

    @Override
    public void initParms(Bundle parms) {
        address = parms.getString("macAddr");
        list = parms.getIntegerArrayList("historyList");
        beginTime = parms.getLong("beginTime");
    }

    @Override
    public void initView(View view) {
        backImage = findViewById(R.id.history_logger_iv_back);
        viewHistoryCalendarSwitch_From = findViewById(R.id.history_export_calendar_switch_from);
        viewHistoryCalendarSwitch_From.btn_arrow_left.setVisibility(View.GONE);
        viewHistoryCalendarSwitch_From.btn_arrow_right.setVisibility(View.GONE);
        // The cast needs the text layout's parent to be a RelativeLayout; the same params object
        // lp1 is then set on both the text layout and the selection view, so both fill the switch.
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) viewHistoryCalendarSwitch_From.lay_out_text.getLayoutParams();
        lp1.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp1.height = ViewGroup.LayoutParams.MATCH_PARENT;
        viewHistoryCalendarSwitch_From.lay_out_text.setLayoutParams(lp1);
        viewHistoryCalendarSwitch_From.view_text_select.setLayoutParams(lp1);
        viewHistoryCalendarSwitch_To = findViewById(R.id.history_export_calendar_switch_to);
        viewHistoryCalendarSwitch_To.btn_arrow_left.setVisibility(View.GONE);
        viewHistoryCalendarSwitch_To.btn_arrow_right.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) viewHistoryCalendarSwitch_To.lay_out_text.getLayoutParams();
        lp2.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp2.height = ViewGroup.LayoutParams.MATCH_PARENT;
        viewHistoryCalendarSwitch_To.lay_out_text.setLayoutParams(lp2);
        viewHistoryCalendarSwitch_To.view_text_select.setLayoutParams(lp2);
        // Export goes through the permission check first; exportDATA runs directly only if write
        // access is already held.
        findViewById(R.id.history_export_csv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestExportFilePermission();
            }
        });
    }

    @Override
    public void doBusiness(Context mContext) {
        DeviceBean db = SimpleDB.getDevice(address);
        interval = db.getInterval();
        // A stored interval of 0 would give every sample the same time, so it is treated as one
        // minute.
        if (interval == 0) {
            interval = 1;
        }
        // Last sample time is beginTime plus (count - 1) intervals; for example, 10 samples at a 5
        // minute interval end (9 * 5 * 60 * 1000) = 2,700,000 ms, or 45 minutes, after beginTime.
        // Only HistoryLogActivity's non-empty check keeps count at 1 or more.
        long endtime = beginTime + (list.size() - 1) * interval * 60 * 1000L;
        viewHistoryCalendarSwitch_From.setCurrentDate(new Date(beginTime));
        viewHistoryCalendarSwitch_From.setTextByDatelineRangeType();
        viewHistoryCalendarSwitch_To.setCurrentDate(new Date(endtime));
        viewHistoryCalendarSwitch_To.setTextByDatelineRangeType();
        initDataList();
    }

    private void initDataList() {
        dataListTemp.clear();
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("value", list.get(i) / 10f);
            // Dateline is in seconds, not milliseconds: sample 3 at a 5 minute interval is
            // beginTime/1000 + 900. The value divides by 10f, so a reading of 235 becomes 23.5.
            map.put("dateline", beginTime / 1000 + interval * i * 60);
            dataListTemp.add(map);
        }
    }

    @Override
    public void setListener() {
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HISTORY_EXPORT_PDF) {
            // Runs when the share chooser closes, however it closed, so the PDF lives only for one
            // share round.
            File pdfFile = new File(filePathPdf);
            if (pdfFile.exists()) {
                pdfFile.delete();
                filePathPdf = null;
            }
        } else if (requestCode == HISTORY_CREATE_PDF) {
            // The loading dialog shown in exportDATA is closed before checking for a result, so it
            // also goes away when no PDF comes back.
            loadingDialog.dismiss();
            // Backing out of the PDF screen returns no data, and so no file to share.
            filePathPdf = data != null ? data.getStringExtra("filePathPdf") : null;
            if (filePathPdf != null) {
                Intent shareIntent = new Intent("android.intent.action.SEND");
                File pdfFile = new File(filePathPdf);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    shareIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(getApplication(), "com.valbenia.ibst1.fileprovider", pdfFile));
                } else {
                    shareIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(pdfFile));
                }
                // A wildcard MIME type lets any app that accepts SEND with a stream appear in the
                // chooser.
                shareIntent.setType("*/*");
                Intent chooser = Intent.createChooser(shareIntent, "Share history file");
                // The chooser starts only if some app can handle the SEND intent; otherwise
                // nothing happens and the PDF stays on disk.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(chooser, HISTORY_EXPORT_PDF);
                }
            }
        }
    }

    /**
     * EasyPermissions calls this method again once every permission in request
     * REQUEST_CODE_STORAGE_PERMISSIONS is granted, and that call reaches exportDATA.
     */
    @AfterPermissionGranted(REQUEST_CODE_STORAGE_PERMISSIONS)
    private void requestExportFilePermission() {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, getString(R.string.dialog_message_export_permission), REQUEST_CODE_STORAGE_PERMISSIONS, perms);
        } else {
            exportDATA();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets EasyPermissions reach onPermissionsGranted,
        // onPermissionsDenied and the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        for (String str : perms) {
            Log.i(TAG, "onPermissionsGranted: " + str);
            if (str.equals("Manifest.permission.WRITE_EXTERNAL_STORAGE")) {
                exportDATA();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial only logs; no export starts and no dialog is shown.
        for (String str : perms) {
            Log.i(TAG, "onPermissionsDenied: " + str);
        }
    }

    private void exportDATA() {
        loadingDialog.show();
        Bundle parms = new Bundle();
        parms.putString("macAddr", address);
        parms.putLong("beginTime", beginTime);
        parms.putIntegerArrayList("historyList", list);
        // The PDF screen gets the same samples and start time; its result comes back in
        // onActivityResult under HISTORY_CREATE_PDF.
        startActivityForResult(HistoryPdfActivity.class, parms, HISTORY_CREATE_PDF);
    }
}
