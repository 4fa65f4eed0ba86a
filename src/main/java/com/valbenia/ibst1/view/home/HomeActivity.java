/*
 * Hosts two swipeable pages, the device home and the exported-files list, with a bottom bar whose
 * taps change the page and whose icons follow the selected page. It is registered with EventBus
 * from onCreate to onDestroy. Event type 1 calls the home page's loadData and type 4 calls its
 * updateData. At startup it checks the location and Bluetooth permissions and, if any is missing,
 * explains why and then requests them.
 */
package com.valbenia.ibst1.view.home;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseActivity;
import com.valbenia.ibst1.event.MessageEvent;
import com.valbenia.ibst1.view.adapter.HomeFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout ll_home;
	private LinearLayout ll_files;
	private ImageView iv_home;
	private ImageView iv_files;
	private ViewPager vp_fragment;
	private List<Fragment> fragments=new ArrayList<>();
	private HomeFragmentAdapter adapter;

	private HomeFragment homeFragment;
	private ExportFilesFragment exportFilesFragment;

	/**
	 * Delivered on the main thread because the handlers refresh adapters; event types other than 1
	 * and 4 are ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		if(event.getEventType()==1){
			homeFragment.loadData();
		}else if(event.getEventType()==4){
			homeFragment.updateData();
		}
	}

	@Override
	public void initParms(Bundle parms) {

	}

	@Override
	public View bindView() {
		return null;
	}

	@Override
	public int bindLayout() {
		return R.layout.activity_home;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration is paired with the unregister in onDestroy.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Ends the whole process after the normal back handling, not just this activity.
		System.exit(0);
	}

	@Override
	public void initView(View view) {
		ll_home=findViewById(R.id.home_ng_home);
		ll_files=findViewById(R.id.home_ng_files);

		vp_fragment=findViewById(R.id.home_vp_fragment);

		iv_home=findViewById(R.id.view_home_iv_home);
		iv_files=findViewById(R.id.view_home_iv_files);

		// Kept as fields so event handlers can reach the home page directly.
		homeFragment=new HomeFragment();
		exportFilesFragment=new ExportFilesFragment();

		fragments.add(homeFragment);
		fragments.add(exportFilesFragment);

		adapter=new HomeFragmentAdapter(getSupportFragmentManager(),fragments);
		// With only two pages, this keeps both pages' fragments attached while the other page is
		// shown.
		vp_fragment.setOffscreenPageLimit(2);
		vp_fragment.setCurrentItem(0);
		vp_fragment.setAdapter(adapter);

		// ViewPager does not call onPageSelected for the starting page, so the home icon is marked
		// checked here.
		iv_home.setImageResource(R.mipmap.home_checked);

		vp_fragment.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				// Swipes and bar taps both end here, so the icons always match the page shown.
				changeNavigationBar(i);
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});
	}

	@Override
	public void doBusiness(Context mContext) {
		checkBluetoothAndLocationPermission();
	}

	@Override
	public void setListener() {
		ll_home.setOnClickListener(this);
		ll_files.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			case R.id.home_ng_home:
				vp_fragment.setCurrentItem(0,true);
				break;
			case R.id.home_ng_files:
				// Bar taps only move the pager; the icon change comes from the page-change
				// listener.
				vp_fragment.setCurrentItem(1,true);
				break;
			default:
				break;
		}
	}

	/**
	 * Position 0 checks the home icon and 1 checks the files icon; any other position leaves both
	 * icons as they are.
	 */
	private void changeNavigationBar(int positon) {
		switch (positon){
			case 0:
				iv_home.setImageResource(R.mipmap.home_checked);
				iv_files.setImageResource(R.mipmap.files);
				break;
			case 1:
				iv_home.setImageResource(R.mipmap.home);
				iv_files.setImageResource(R.mipmap.files_checked);
				break;
			default:
				break;
		}
	}

	/**
	 * Request code that ties the permission result back to this request.
	 */
	private final int REQUEST_LOCATION = 18;

	@TargetApi(Build.VERSION_CODES.M)
	private void checkBluetoothAndLocationPermission() {
		int permissionCheck1 = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
		int permissionCheck2 = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		int permissionCheck3 = checkSelfPermission(Manifest.permission.BLUETOOTH);
		int permissionCheck4 = checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN);
		if (permissionCheck1 != PackageManager.PERMISSION_GRANTED
				|| permissionCheck2 != PackageManager.PERMISSION_GRANTED
				||permissionCheck3 != PackageManager.PERMISSION_GRANTED
				||permissionCheck4 != PackageManager.PERMISSION_GRANTED) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog has only a confirm button, and the request is sent only when it is
			// tapped.
			builder.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(HomeActivity.this,
							new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
									Manifest.permission.ACCESS_FINE_LOCATION,
									Manifest.permission.BLUETOOTH,
									Manifest.permission.BLUETOOTH_ADMIN},
							REQUEST_LOCATION);
				}
			});
			builder.setMessage(R.string.dialog_message_blt_permission);
			builder.create().show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_LOCATION) {
			// Only the first result, coarse location, is checked; an empty result array is logged
			// as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.i(TAG, "onRequestPermissionsResult: 用户接受定位权限");
			} else {
				Log.i(TAG, "onRequestPermissionsResult: 用户拒绝定位权限");
			}
		}
	}
}
