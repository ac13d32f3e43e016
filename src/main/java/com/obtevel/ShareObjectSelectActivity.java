/*
 * Shows every activity that accepts a plain-text ACTION_SEND as icon tiles, nine per page in
 * three-column grids inside a ViewPager, with one dot indicator per page. onCreate reads the share
 * id and URL from the intent extras, initWidget finds the views, and initData builds the pages,
 * grids and dots before the page listener is attached. Tapping a tile sends text built from the id
 * and URL straight to that tile's activity, and a touch that no view consumes closes the screen.
 */
package com.obtevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevel.sharesdk.SystemShareAppInfo;
import com.obnolor.ipcammgr.IPCamMgr;

import java.util.ArrayList;
import java.util.List;

public class ShareObjectSelectActivity extends Activity implements AdapterView.OnItemClickListener {	
	private List<List<SystemShareAppInfo>> page_list = new ArrayList<List<SystemShareAppInfo>>();
    private ViewPager myViewPager;
    private List<View> mListViews = new ArrayList<View>(); 
    private ImageView[] tips;
    private LinearLayout viewGroup;
    private MyPagerAdapter myAdapter;
    private String m_share_id;
    private String m_share_url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_object_select);
		// getExtras() must be non-null, so the launching intent has to carry these extras; the two
		// values become the format arguments used when a tile is tapped.
		m_share_id = this.getIntent().getExtras().getString("share_id");
		m_share_url = this.getIntent().getExtras().getString("share_url");
		initWidget();
		initData();
		// The adapter was set while mListViews was still empty, so it is told to re-read the count
		// now that every page view exists.
		myAdapter.notifyDataSetChanged();
		myViewPager.setOnPageChangeListener(new myOnPageChangeListener());
	}
	private void initData(){
		List<SystemShareAppInfo> all_list = getShareAppList();
		List<SystemShareAppInfo> single_page_list = new ArrayList<SystemShareAppInfo>();
		page_list.add(single_page_list);
		myAdapter = new MyPagerAdapter(); 
		myViewPager.setAdapter(myAdapter);
		int page_index = 0;
		int single_page_index = 0;
		// nine apps per page
		for (int i=0;i<all_list.size(); i++)
		{
			page_list.get(page_index).add(all_list.get(i));
			single_page_index++;
			// A new page opens only when nine tiles are placed and more apps remain, so no empty
			// trailing page appears: 9 apps give one page, 10 give pages of 9 and 1.
			if (single_page_index == 9 && i < all_list.size() - 1)
			{
				page_index++;
				single_page_index = 0;
				page_list.add(new ArrayList<SystemShareAppInfo>());
			}
		}
		// One GridView per page, all sharing this activity as click listener; three columns make a
		// full page three rows of three.
		for (int i=0; i < page_list.size(); i++)
		{
			GridView gv = new GridView(ShareObjectSelectActivity.this);
			ShareSelectAdapter adapter = new ShareSelectAdapter(ShareObjectSelectActivity.this,page_list.get(i));
			gv.setOnItemClickListener(this);
			gv.setAdapter(adapter);
			gv.setNumColumns(3);
			gv.setHorizontalSpacing(1);
			mListViews.add(gv);
		}
		// One dot per page; the first is focused because the pager opens on page 0.
		tips = new ImageView[page_list.size()];
		for(int i=0; i<tips.length; i++){
			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(18, 18);
			mLayoutParams.setMargins(18, 0, 18, 0);
			ImageView mImageView = new ImageView(this);
			mImageView.setLayoutParams(mLayoutParams);
			tips[i]=mImageView;
			if(i==0){
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			}else{
				//设置页面为初始化未选中页面
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
			viewGroup.addView(tips[i]);
		}
		
	}
	
	private void initWidget()
	{
		viewGroup=(LinearLayout)findViewById(R.id.viewGroup);
		LinearLayout theLayout =(LinearLayout)findViewById(R.id.ShareSelectLayout);
		// Consuming every touch on the panel keeps it from reaching onTouchEvent, which would
		// close the screen.
		theLayout.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		myViewPager=(ViewPager)findViewById(R.id.viewpagerLayout);
	}
	
	protected void onResume()
	{
		super.onResume();
		if(IPCamMgr.need_restart())
		{
			IPCamMgr.restart();
		}	
	}

	/**
	 * Asks the package manager for activities matching a default-category ACTION_SEND of type
	 * text/plain, with no match flags.
	 */
	private List<ResolveInfo> getShareApps(Context context) {  
		Intent intent = new Intent(Intent.ACTION_SEND, null);  
		intent.addCategory(Intent.CATEGORY_DEFAULT);  
		intent.setType("text/plain");
		PackageManager pManager = context.getPackageManager();  
		return pManager.queryIntentActivities(intent, 0);
	}
	/**
	 * Turns each resolved activity into a SystemShareAppInfo holding its package, activity class,
	 * label and icon, in query order; returns null if the query gave null.
	 */
	private List<SystemShareAppInfo> getShareAppList() {
		PackageManager pManager = this.getApplicationContext().getPackageManager();
		List<ResolveInfo> mApps                = getShareApps(this.getApplicationContext());
		List<SystemShareAppInfo> mAppList = new ArrayList<SystemShareAppInfo>();

		if (mApps == null) return null;
		for (ResolveInfo resolveInfo : mApps) { 
			SystemShareAppInfo shareAppInfo            = new SystemShareAppInfo();
			shareAppInfo.setAppPkgName(resolveInfo.activityInfo.packageName);
			shareAppInfo.setAppLauncherClassName(resolveInfo.activityInfo.name);
			shareAppInfo.setAppName(resolveInfo.loadLabel(pManager).toString());
			shareAppInfo.setAppIcon(resolveInfo.loadIcon(pManager));
			mAppList.add(shareAppInfo);
		}
		return mAppList;
	}
	
	//for muti item_view
	public class ShareSelectAdapter extends BaseAdapter{
		/**
		 * The page's own sublist from page_list, so each adapter shows at most nine apps.
		 */
		private List<SystemShareAppInfo> m_list = null;

		private LayoutInflater inflater = null;

		public ShareSelectAdapter(Context context, List<SystemShareAppInfo> list){		
			m_list = list;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return m_list.size();
		}

		public Object getItem(int position) {
			return m_list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new item view on every call; the tag set on it is how onItemClick finds the
		 * tapped app, so it must stay.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			SystemShareAppInfo data = m_list.get(position);
			convertView = inflater.inflate(R.layout.share_gridview_item,null);		
			((ImageView)convertView.findViewById(R.id.share_item_logo)).setImageDrawable(data.getAppIcon());
			((TextView)convertView.findViewById(R.id.share_item_name)).setText(data.getAppName());
			convertView.setTag(data);
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
	    // The tapped app is read from the tag set in getView; share_info_to is formatted with the
	    // id first, then the URL.
	    SystemShareAppInfo data = (SystemShareAppInfo)view.getTag();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT,String.format(getString(R.string.share_info_to), m_share_id,m_share_url));
        shareIntent.setType("text/plain");
        // The tapped tile's own activity takes the share, even where its app has several.
        shareIntent.setClassName(data.getAppPkgName(), data.getAppLauncherClassName());
        startActivity(shareIntent);
	}
	
	/**
	 * An activity only receives touches that no view consumed, so a tap outside the panel finishes
	 * the screen.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}
	
	//viewpager
	private class MyPagerAdapter extends PagerAdapter {
	    @Override
	    public int getCount() {
	        return mListViews.size();
	    }

	    /**
	     * Adds the prebuilt page view and returns it as the page key; isViewFromObject compares by
	     * identity, so key and view must be the same object.
	     */
	    @Override
	    public Object instantiateItem(View container, int position) {
	        ((ViewPager) container).addView(mListViews.get(position), 0);  
	        return mListViews.get(position);
	    }

	    /**
	     * Only detaches the view; it stays in mListViews and is re-added when the page comes back.
	     */
	    @Override
	    public void destroyItem(View container, int position, Object object) {
	        ((ViewPager) container).removeView(mListViews.get(position));  
	    }
		
		@Override
		public void finishUpdate(View arg0) {
			
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
			
		}
		@Override
		public Parcelable saveState() {
			return null;
		}
		@Override
		public void startUpdate(View arg0) {
			
		}	    
	}
	
	/**
	 * Focuses the dot at selectItems and unfocuses the rest; an index outside the range leaves
	 * every dot unfocused.
	 */
	private void setImageBackground(int selectItems){
		for(int i=0; i<tips.length; i++){
			if(i == selectItems){
				tips[i].setBackgroundResource(R.drawable.page_indicator_focused);
			}else{
				tips[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}	
	/**
	 * Only onPageSelected does work, moving the focused dot to the new page.
	 */
	private class myOnPageChangeListener implements ViewPager.OnPageChangeListener{
    	@Override
    	public void onPageScrollStateChanged(int arg0) {

    	}

    	@Override
    	public void onPageScrolled(int arg0, float arg1, int arg2) {
	    		
    	}

    	@Override
    	public void onPageSelected(int position) {
    		setImageBackground(position);
    	}    	
    }
	public void onClick(View v)
	{
		this.finish();
	}
	
}
