/*
 * Shows a full-screen, swipeable pager of event photos, with a top bar and a bottom bar that fade
 * in and out. onCreate copies the current photo list into a static list, sizes the pager by the
 * total count passed in the intent, and wires up taps, page changes and the fade animations. Each
 * page fragment reads its photo from that static list and loads the image asynchronously. When a
 * page's index is past the loaded photos, it calls loadEventPhotos, which appends the next batch
 * and has the adapter rebuild its pages. After a fade-in ends, a five-second timer fades the bars
 * out unless a tap has already hidden them.
 */
package com.talderex.event.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talderex.event.EventApplication;
import com.talderex.event.R;
import com.talderex.event.config.AppDataManager;
import com.talderex.event.model.CollectionResults;
import com.talderex.event.model.DouEventEntry;
import com.talderex.event.model.DouPhotoEntry;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import natalya.net.AsyncImageLoader;

public class PhotoPreviewActivity extends FragmentActivity{
	
	private ImageView backImage;
	private TextView photoTitleText;
	private TextView albumShowText;
	
	/**
	 * Static so that the static loadEventPhotos can reach the adapter after a fetch.
	 */
	private static ViewPager gallery;
	
	private PhotoPreviewAdapter adapter;
	
	/**
	 * Page count of the pager, taken from the intent; it can be larger than the number of photos
	 * loaded so far.
	 */
	private int photoTotalCount;
	
	private TimerTask disappearTask;
	private Timer disappearTimer;
	
	public Handler handler;
	private boolean isCancelled;
	
	private static AlphaAnimation appearAnimation;
	private static AlphaAnimation disappearAnimation;
	private static Animation.AnimationListener animationListener;
	
	private static LinearLayout bottomLayout;
	private static ViewGroup topLayout;
	
	/**
	 * This activity's own list, shared with every page fragment and the loader. Clearing or
	 * appending here leaves the manager's list alone.
	 */
	private static ArrayList<DouPhotoEntry> photoArray;
	/**
	 * True while the bars are hidden; the next tap shows them.
	 */
	private static boolean toolbarHidden;
	/** True while the pager is dragged or settles, so the lift of a swipe is not taken for a tap. */
	private boolean paging;
	
	/**
	 * Guards loadEventPhotos so that several pages asking for missing photos start one fetch, not
	 * one each.
	 */
	private static boolean isLoading;
	
	/**
	 * Kept statically so that the static loader can reach the API object.
	 */
	private static EventApplication sharedApplication;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview_photo);
		
		Intent intent=getIntent();
		int index=intent.getIntExtra("index", 0);
		photoTotalCount=intent.getIntExtra("total", 0);
		
		sharedApplication = (EventApplication) this.getApplication();
		
		// Runs on the main thread; message 202 comes from the timer thread and fades both bars
		// out.
		if(handler==null){
			handler=new Handler(){
			    public void handleMessage(Message msg){
			    	if(isCancelled)
			        	isCancelled=false;
			    	
					if(msg.what==202){
						bottomLayout.startAnimation(disappearAnimation);
	    				topLayout.startAnimation(disappearAnimation);
	    				// The timer has fired; dropping it lets the next fade-in arm a new one.
	    				stopDisappearTimer();
					}
				}
			};
		}
		
		topLayout=(ViewGroup) findViewById(R.id.preview_top_layout);
		
		backImage=(ImageView) findViewById(R.id.preview_back_image);
		backImage.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v){
					finish();
				}
			}
		);
		
		gallery=(ViewPager)findViewById(R.id.priview_gallery);
		
		photoTitleText=(TextView)findViewById(R.id.photo_title);
		albumShowText=(TextView)findViewById(R.id.album_totle);
		
		bottomLayout=(LinearLayout) findViewById(R.id.preview_bottom_layout);
		
		ArrayList<DouPhotoEntry> photos=AppDataManager.getInstance().getCurrentPhotos();
				
		// photoArray stays empty when the manager has no photos, so every page then triggers a
		// fetch.
		photoArray=new ArrayList<DouPhotoEntry>();
		if(photos != null)
			photoArray.addAll(photos);
		
		adapter= new PhotoPreviewAdapter(getSupportFragmentManager());
		gallery.setAdapter(adapter);
		
		// The page listener is set further down, so the labels for this first page are filled in
		// by hand after it is set.
		gallery.setCurrentItem(index);
		
		toolbarHidden=false;
		
		// A finished fade-out marks the bars hidden. A finished fade-in arms the auto-hide timer,
		// but only if no tap hid the bars while the fade was running.
		animationListener=new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				if(animation == disappearAnimation)		//隐藏
					toolbarHidden = true;				//true 表示已隐藏
				else if(!toolbarHidden){		// 表示现在界面已显示出来
					startDisappearTimer();
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation){}
			@Override
			public void onAnimationStart(Animation animation) {}
		};
		
		// fillAfter keeps the final alpha, so the bars stay invisible or visible once the fade
		// ends.
		disappearAnimation=new AlphaAnimation(1f,0f);
		disappearAnimation.setDuration(500);
		disappearAnimation.setRepeatCount(0);
		disappearAnimation.setFillAfter(true);
		disappearAnimation.setAnimationListener(animationListener);
		
		appearAnimation=new AlphaAnimation(0f,1f);
		appearAnimation.setDuration(500);
		appearAnimation.setRepeatCount(0);
		appearAnimation.setFillAfter(true);
		appearAnimation.setAnimationListener(animationListener);
		
		topLayout.setOnClickListener(
			new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// 消耗掉 topLayout 上的点击, 以免响应 topLayout 下的点击事件
				}
			}
		);
		
		gallery.setOnTouchListener(
			new View.OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Tapping toggles the bars, a swipe does not. Hiding them also stops any
					// pending auto-hide timer.
					if(event.getAction()==MotionEvent.ACTION_UP && !paging){
		    			if(toolbarHidden){				//界面上下两个条是隐藏的 开始显示
		    				bottomLayout.clearAnimation();
		    				bottomLayout.startAnimation(appearAnimation);
		    				topLayout.startAnimation(appearAnimation);
		    				toolbarHidden = false;		//false 表示已显示
		    			}else{								//界面上下两个条是出现的状态
		    				bottomLayout.clearAnimation();
		    				bottomLayout.startAnimation(disappearAnimation);
		    				topLayout.startAnimation(disappearAnimation);
		    				stopDisappearTimer();
		    			}
		    		}
					// Returning false lets the pager still get the event, so swipes keep working.
					return false;
				}
			}
		);
		
		gallery.setOnPageChangeListener(
			new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrollStateChanged(int state){
					// Any state other than idle, including settling after a fling, counts as
					// paging.
					paging = state != ViewPager.SCROLL_STATE_IDLE;
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
				@Override
				public void onPageSelected(int position){
					// For example, position 0 with a total of 12 reads "1/12"; the title only
					// changes when that photo is already loaded.
					albumShowText.setText((position+1)+"/"+photoTotalCount); 
					int nCount = photoArray.size();
					if(position < nCount){
						DouPhotoEntry photo = photoArray.get(position);
						photoTitleText.setText(photo.getContent());
					}		
				}	
			}
		);
		
		albumShowText.setText((index+1)+"/"+photoTotalCount); 
		if(index < photoArray.size())
			photoTitleText.setText(photoArray.get(index).getContent());

		// The end of this first fade-in arms the auto-hide timer through animationListener.
		topLayout.startAnimation(appearAnimation);
		bottomLayout.startAnimation(appearAnimation);	
	}
	
	/**
	 * Creates a timer only when none is pending, so repeated fade-ins do not stack up hides. The
	 * task runs on the daemon timer thread after 5000 ms and posts to handler, because only the
	 * main thread may animate views.
	 */
	public void startDisappearTimer(){
		if(disappearTimer == null){
			disappearTimer = new Timer(true);
			if(disappearTask == null){
				disappearTask = new TimerTask(){
					public void run(){
							if(toolbarHidden==false){	//进入自动消失的5秒后判断是否被改变
								Message msg=new Message();
								msg.what = 202;
								handler.sendMessage(msg);
							}
					}
				};
			}
			disappearTimer.schedule(disappearTask,5000);
		}
	}
	
	/**
	 * Both fields are nulled because a cancelled Timer or TimerTask cannot be scheduled again;
	 * startDisappearTimer then builds new ones.
	 */
	public void stopDisappearTimer(){
		if(disappearTask!=null){
			disappearTask.cancel();
			disappearTask=null;
		}
		if(disappearTimer!=null){
			disappearTimer.cancel();
			disappearTimer.purge();
			disappearTimer=null;
		}		
	}
	
	/**
	 * getCount uses the intent total rather than the loaded list. POSITION_NONE makes the pager
	 * drop and rebuild every page after notifyDataSetChanged, which reruns onCreateView against
	 * the grown photoArray.
	 */
	public class PhotoPreviewAdapter extends FragmentPagerAdapter{
		
		public PhotoPreviewAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount(){
			return photoTotalCount;
		}

		@Override
		public Fragment getItem(int position){		
			return PhotoPreview.newInstance(position);
		}

		@Override
		public int getItemPosition(Object object){
			return PagerAdapter.POSITION_NONE;
		}
	   
	}
	
	/**
	 * One pager page; mNum is its index into photoArray and falls back to 1 when no arguments were
	 * set.
	 */
	public static class PhotoPreview extends Fragment{
		int mNum;
		PhotoHolder holder = null;
		
		public static PhotoPreview newInstance(int num){
			PhotoPreview f=new PhotoPreview();
			Bundle args=new Bundle();
			args.putInt("num", num);
			f.setArguments(args);
			
			return f;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			mNum=(getArguments()!=null)?getArguments().getInt("num"):1;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
			
			// Either starts an image load for a loaded photo or, when the index is past the list,
			// asks loadEventPhotos for more.
			View convertView = inflater.inflate(R.layout.item_event_detail_photo, container, false);
			
			if(convertView != null)
				holder = (PhotoHolder) convertView.getTag();
			
			if(holder == null){
				holder = new PhotoHolder();
				holder.photo = (ImageView) convertView.findViewById(android.R.id.icon);				
				holder.progress = (ProgressBar) convertView.findViewById(android.R.id.progress);
				holder.progress.setVisibility(View.VISIBLE);
				holder.photo.setImageBitmap(null);
				convertView.setTag(holder);
			}
			
			DouPhotoEntry photo = null;
			if(photoArray != null && mNum < photoArray.size())
				photo = photoArray.get(mNum);
			
			if(photo != null)
				AsyncImageLoader.loadImage(getActivity(), photo.getImageUrl(), new AsyncImageLoader.ImageAttacher(){
					@Override
					public Bitmap prepare(Bitmap bitmap) {
						return bitmap;
					}
					@Override
					public void attach(Bitmap bitmap){
						// A null bitmap leaves the spinner showing.
						if(bitmap != null){
							holder.photo.setImageBitmap(bitmap);
							holder.progress.setVisibility(View.GONE);
						}
					}
				});
			else{
				DouEventEntry event = AppDataManager.getInstance().getCurrentEvent();
				String albumId = event.getEventAlbumId();
				// The fetch starts one past the loaded count; with 20 photos loaded, start is 21.
				loadEventPhotos(albumId, photoArray.size() + 1);
			}
			return convertView;
		}
		
		public class PhotoHolder{
			public ImageView photo;
			public ProgressBar loadingProgressBar;
			public ProgressBar progress;
		}
		
		@Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }
	}
	
	/**
	 * Fetches one batch off the main thread; any exception becomes a null result. onPostExecute
	 * runs on the main thread, replaces the list when start is 0 and otherwise appends. It then
	 * notifies the adapter and clears isLoading even when the fetch failed.
	 */
	public static void loadEventPhotos(final String albumId, final int start){
		if(isLoading == false){
			isLoading = true;
			new AsyncTask<Void, Void, CollectionResults<DouPhotoEntry>>(){
				@Override
				protected void onPreExecute() {}
				@Override
				protected CollectionResults<DouPhotoEntry> doInBackground(Void... params) {
					CollectionResults<DouPhotoEntry> photos = null; 
					try {
						photos = sharedApplication.doubanApi.getPhotos(albumId, start);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return photos;
				}
				@Override
				protected void onPostExecute(CollectionResults<DouPhotoEntry> photos){
					if(photos != null){
						if(start == 0)
							photoArray.clear();
						photoArray.addAll(photos.getArray());
					}
					gallery.getAdapter().notifyDataSetChanged();
					isLoading = false;
				}
			}.execute();
		}
	}
}
