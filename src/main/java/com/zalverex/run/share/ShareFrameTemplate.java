/*
 * Builds a share preview frame: a paging view whose page 0 is a map of the run's GPS track, pages
 * 1 to n show the added photos in editor views, and the last page holds pick-photo and
 * capture-photo buttons. addFramePreviewView must run on a laid-out container before the pager
 * exists; earlier calls to the data setters only store their data, which the build step applies.
 * Tapping a map or photo page switches between paging and edit mode, where paging stops and page
 * views take touches. createSharePictureAndStartShare draws the whole frame into a bitmap, saves
 * it as a PNG on external storage in the background, and opens a share chooser. Subclasses can
 * supply another layout, a thumbnail and the updateUI and onMapViewTrackLoaded hooks.
 */
package com.zalverex.run.share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalverex.run.R;
import com.zalverex.run.data.GPSRecordData;
import com.zalverex.run.data.RunningRecordData;
import com.zalverex.run.view.ControlScrollViewPager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareFrameTemplate {
	/**
	 * Used for inflating views, reading resources, and showing dialogs and toasts.
	 */
	protected Context mContext;
	
	/**
	 * Null until addFramePreviewView runs; setRunningData, addFramePreviewView and the share task
	 * test it to know whether the frame is built.
	 */
	protected View mRootView;
	protected ControlScrollViewPager mPhotoViewPager;
	/**
	 * Created only when the pager first builds page 0, so the lifecycle forwards below do nothing
	 * before that.
	 */
	protected ShareMapView mShareMapView;
	/**
	 * Found in the root layout, so setStampRes must not be called before addFramePreviewView.
	 */
	protected ImageView mShareStampView;
	
	protected PhotoPagerAdapter mPhotoPagerAdapter;
	/**
	 * Bitmap i is shown on pager page i + 1, because page 0 is the map.
	 */
	protected ArrayList<Bitmap> mPhotoBitmaps = new ArrayList<Bitmap>();
	protected RunningRecordData mRunningData;
	protected ArrayList<GPSRecordData> mGPSRecords = new ArrayList<GPSRecordData>();
	
	/**
	 * Page position to view for the map and photo pages, reused when the pager builds a page
	 * again; the add-photo page is kept in mAddNewPhotoLayout instead.
	 */
	protected HashMap<Integer, View> mPhotoViewHolder = new HashMap<Integer, View>();
	
	/**
	 * The dialog of a share in progress; a non-null, showing dialog makes a new share skip its
	 * capture.
	 */
	private ProgressDialog mProgressDialog = null;
	
	protected View mAddNewPhotoLayout;
	protected ImageButton mPickPhotoButton;
	protected ImageButton mCapturePhotoButton;
	
	/**
	 * Passes the map's track-loaded event to the overridable onMapViewTrackLoaded hook.
	 */
	private ShareMapView.TrackLoadListener mTrackLoadListener = new ShareMapView.TrackLoadListener() {
		
		@Override
		public void onTrackLoaded() {
			onMapViewTrackLoaded();
		}
	};
	
	/**
	 * Set on the map and on every photo page, so tapping any of them flips edit mode.
	 */
	private OnClickListener mOnPhotoViewClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			toggleEditMode();
		}
	};
	
	/**
	 * Only stores the context; no view exists until addFramePreviewView.
	 */
	public ShareFrameTemplate(Context context) {
		mContext = context;
	}
	
	/**
	 * The new photo takes the position the add-photo page held. That position has no cached view,
	 * so a fresh editor view is built there. Detaching the add-photo page first lets it be added
	 * to the pager again at the new last position. Before the frame is built, the photo is only
	 * kept, and the pager counts it once it is built.
	 */
	public void addPhoto(Bitmap photoBitmap) {
		mPhotoBitmaps.add(photoBitmap);
		if (mPhotoPagerAdapter != null) {
			mPhotoViewPager.removeView(mAddNewPhotoLayout);
			mPhotoPagerAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Init frame with running data
	 * @param data
	 */
	protected void setRunningData(RunningRecordData data) {
		// Kept so addFramePreviewView can run updateUI later when the frame is not built yet.
		mRunningData = data;
		
		if (mRootView != null) {
			updateUI();
		}
	}

	public void setStampRes(int resId) {
	    // The no-slogan resource clears the stamp by setting resource 0 instead of showing that
	    // drawable.
	    if (resId != R.drawable.slogan_none) {
            mShareStampView.setImageResource(resId);
        } else {
            mShareStampView.setImageResource(0);
        }
	}
	
	/**
	 * Call when user select a page
	 * @param position
	 */
	protected void onPhotoSelected(int position) {
		// The map page and the add-photo page are not editor views, and the add-photo page is not
		// in the holder at all, so selecting them does nothing.
		View view = mPhotoViewHolder.get(position);
		if (view != null && view instanceof ShareBackgroundEditorView) {
			((ShareBackgroundEditorView)view).requestFilteredPhoto();
		}
	}
	
	public void applyFilter() {
		// Before the frame is built the index is 0, which is the map page, so nothing is
		// requested.
		View view = mPhotoViewHolder.get(getCurrentPhotoIndex());
		if (view != null && view instanceof ShareBackgroundEditorView) {
			((ShareBackgroundEditorView)view).requestFilteredPhoto();
		}
	}
	
	/**
	 * Call when map is loaded
	 */
	protected void onMapViewTrackLoaded() {
	}
	
	/**
	 * Update UI
	 */
	protected void updateUI() {
		
	}
	/**
	 * Set GPS data
	 * @param datas GPS datas
	 */
	protected void setGPSData(ArrayList<GPSRecordData> datas) {
		// Kept for page 0 when it is built later, and handed to the map at once if it already
		// exists.
		mGPSRecords = datas;
		if (mShareMapView != null) {
			mShareMapView.setGPSRecordData(datas);
		}
	}
	
	/**
	 * A subclass layout must still contain share_photo_pager as a ControlScrollViewPager and
	 * share_stamp_view as an ImageView, since addFramePreviewView casts both.
	 */
	protected int getLayoutId() {
		return R.layout.share_frame_template_base;
	}
	
	/**
	 * Both listeners are read only when the add-photo layout is first inflated, so they must be
	 * set before that page is built; later changes do not reach the buttons.
	 */
	private OnClickListener mOnPickPhotoClick = null;
	
	private OnClickListener mOnCapturePhotoClick = null;
	
	public void setOnPickPhotoClickListener(OnClickListener listener) {
		mOnPickPhotoClick = listener;
	}
	
	public void setOnCapturePhotoClickListener(OnClickListener listener) {
		mOnCapturePhotoClick = listener;
	}
	
	/**
	 * Returns the existing root on repeat calls. Otherwise it sizes the frame to the largest 2:3
	 * portrait box inside the container and centres it there, so the container must already be
	 * laid out with a non-zero size.
	 */
	public View addFramePreviewView(RelativeLayout containerView) {
		if (mRootView != null) {
			return mRootView;
		}
		
		LayoutInflater inflater = LayoutInflater.from(mContext);
		mRootView = inflater.inflate(getLayoutId(), null);
		
		// The usable area is the container size less its padding and 2 more pixels.
		double w = containerView.getWidth() - containerView.getPaddingLeft() - containerView.getPaddingRight() - 2;
		double h = containerView.getHeight() - containerView.getPaddingTop() - containerView.getPaddingBottom() - 2;
		
		double aspect = w / h;
		double expectAspect = 2.0 / 3.0;
		
		// With a usable 600 by 800 area, the aspect ratio 0.75 is above 0.667, so the width
		// becomes 800 * 2 / 3 = 533.3 and the frame is 533 by 800.
		if (aspect > expectAspect) {
			// Too wide, fit width to height
			w = h * 2 / 3;
		} else {
			// Narrow case: with 400 by 900, the aspect ratio 0.44 is not above 0.667, so the
			// height becomes 400 * 3 / 2 = 600 and the frame is 400 by 600.
			h = w * 3 / 2;
		}
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)w, (int)h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		containerView.addView(mRootView, lp);
		
		mPhotoViewPager = (ControlScrollViewPager) mRootView.findViewById(R.id.share_photo_pager);
		mShareStampView = (ImageView) mRootView.findViewById(R.id.share_stamp_view);
		// The pager starts scrollable, which is the non-edit state that toggleEditMode and
		// setEditMode test and set.
		mPhotoViewPager.setScrollable(true);
		mPhotoPagerAdapter = new PhotoPagerAdapter(mContext);
		mPhotoViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mPhotoViewPager.setAdapter(mPhotoPagerAdapter);
		
		// Runs the updateUI call that setRunningData deferred because the frame did not exist yet.
		if (mRunningData != null) {
			updateUI();
		}
		return mRootView;
	}
	
	public View getFramePreviewView() {
		return mRootView;
	}
	
	/**
	 * Scrollable means viewing mode, so this flips between the two modes. Only views already in
	 * the holder change their touch state; pages built afterwards are not updated here.
	 */
	public void toggleEditMode() {
		if (mPhotoViewPager != null) {
			if (mPhotoViewPager.isScrollable()) {
				mPhotoViewPager.setScrollable(false);
				
				// Set all page view editor touch able
				for (View view : mPhotoViewHolder.values()) {
					if (view instanceof ShareBackgroundEditorView) {
						((ShareBackgroundEditorView) view).setTouchAble(true);
					} else if (view instanceof ShareMapView) {
						((ShareMapView)view).setTouchAble(true);
					}
				}
			} else {
				mPhotoViewPager.setScrollable(true);
				for (View view : mPhotoViewHolder.values()) {
					if (view instanceof ShareBackgroundEditorView) {
						((ShareBackgroundEditorView) view).setTouchAble(false);
					} else if (view instanceof ShareMapView) {
						((ShareMapView)view).setTouchAble(false);
					}
				}
			}
		}
	}
	
	public void switchToNextPhoto() {
		if (mPhotoViewPager != null) {
			int pageIndex = mPhotoViewPager.getCurrentItem();
			// The page count includes the map and add-photo pages, so this stops on the add-photo
			// page.
			if (pageIndex < mPhotoPagerAdapter.getCount() - 1) {
				pageIndex++;
				mPhotoViewPager.setCurrentItem(pageIndex);
			}
		}
	}
	
	public void switchToPrevPhoto() {
		if (mPhotoViewPager != null) {
			int pageIndex = mPhotoViewPager.getCurrentItem();
			if (pageIndex > 0) {
				pageIndex--;
				mPhotoViewPager.setCurrentItem(pageIndex);
			}
		}
	}
	
	public int getCurrentPhotoIndex() {
		// Returns 0 before the frame is built.
		return mPhotoViewPager != null ? mPhotoViewPager.getCurrentItem() : 0; 
	}
	
	public void setCurrentPhotoIndex(int index) {
		if (mPhotoPagerAdapter != null && mPhotoViewPager != null) {
			// Indexes outside 0 to count - 1 are ignored, and a valid change jumps without
			// animation.
			if (mPhotoPagerAdapter.getCount() > index && index >= 0) {
				mPhotoViewPager.setCurrentItem(index, false);
			}
		}
	}
	
	public void switchToLastPhoto() {
		if (mPhotoViewPager != null) {
			// Count - 2 is the last photo page: with 3 photos the count is 5 and page 3 shows
			// bitmap 2. With no photos it is page 0, the map.
			mPhotoViewPager.setCurrentItem(mPhotoPagerAdapter.getCount() - 2, false);
		}
	}
	
	/**
	 * Page layout: 0 is the map, 1 to n the photos, and n + 1 the add-photo page.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {

		private Context mContext;
		
		/**
		 * Set to the page count by notifyDataSetChanged; while above zero, each getItemPosition
		 * call lowers it by one and answers POSITION_NONE, so the pager drops the pages it holds
		 * and builds them again.
		 */
		private int mNeedRefreshChildCount = 0;
		
		public PhotoPagerAdapter(Context context) {
			mContext = context;
		}
		
		@Override
		public int getCount() {
			// One page per photo plus the map page and the add-photo page; with 0 photos the count
			// is 2.
			return mPhotoBitmaps.size() + 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page object is its view, as instantiateItem returns.
			return view == obj;
		}
		
		@Override
		public Object instantiateItem (ViewGroup container, int position) {
			// A cached view is reused, so each map or photo view is built once and keeps its
			// state.
			View itemView = mPhotoViewHolder.get(position);
			if (itemView == null) {
				if (position == 0) {
					mShareMapView = new ShareMapView(mContext);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					mShareMapView.setLayoutParams(lp);
					
					mShareMapView.setOnClickListener(mOnPhotoViewClick);
					mShareMapView.setGPSRecordData(mGPSRecords);
					mShareMapView.setTrackLoadListener(mTrackLoadListener);
					
					mPhotoViewHolder.put(position, mShareMapView);
					
					itemView = mShareMapView;
				} else if (position == getCount() - 1) {
					if (mAddNewPhotoLayout == null) {
						LayoutInflater inflater = LayoutInflater.from(mContext);
						mAddNewPhotoLayout = inflater.inflate(R.layout.share_frame_add_pic_layout, null);
						
						mPickPhotoButton = (ImageButton)mAddNewPhotoLayout.findViewById(R.id.share_pick_photo);
						mPickPhotoButton.setOnClickListener(mOnPickPhotoClick);
						
						mCapturePhotoButton = (ImageButton)mAddNewPhotoLayout.findViewById(R.id.share_capture_photo);
						mCapturePhotoButton.setOnClickListener(mOnCapturePhotoClick);
					}
					
					itemView = mAddNewPhotoLayout;
				} else {
					ShareBackgroundEditorView photoView = new ShareBackgroundEditorView(mContext);
					ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					photoView.setLayoutParams(lp);
					
					// Page position minus 1 is the bitmap index, because page 0 is the map.
					photoView.setImage(mPhotoBitmaps.get(position - 1));
					photoView.setOnClickListener(mOnPhotoViewClick);
					
					mPhotoViewHolder.put(position, photoView);
					itemView = photoView;
				}
			}
			
			// A view may have only one parent; destroyItem removes cached views before they come
			// back here, and addPhoto removes the add-photo page itself.
			container.addView(itemView);
			return itemView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in the holder so instantiateItem can add it again.
			container.removeView((View)object);
		}
		
		@Override
		public void notifyDataSetChanged() {
			// For example, after a third photo is added the count is 5, so the next 5 position
			// queries answer POSITION_NONE.
			mNeedRefreshChildCount = getCount();
			super.notifyDataSetChanged();
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Force every page to be rebuilt after a data change
			int result = POSITION_NONE;
			if (mNeedRefreshChildCount > 0) {
				mNeedRefreshChildCount--;
			} else {
				// Once the counter reaches zero, the PagerAdapter default, POSITION_UNCHANGED,
				// keeps pages as they are.
				result = super.getItemPosition(object);
			}
			
			return result;
		}
	}
	
	/**
	 * Sends each page selection to onPhotoSelected so the selected photo page requests its
	 * filtered photo.
	 */
	protected OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			ShareFrameTemplate.this.onPhotoSelected(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	public Bitmap getFrameThumbnail() {
		// Reads a fixed drawable and casts it, so the resource must decode to a BitmapDrawable.
		return ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.frame_template_base)).getBitmap();
	}
	
	/**
	 * These four lifecycle calls reach the map only after page 0 has been built; before that they
	 * do nothing.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if (mShareMapView != null) {
			mShareMapView.onSaveInstanceState(outState);
		}
	}
	
	public void onDestroy() {
		if (mShareMapView != null) {
			mShareMapView.onDestroy();
		}
	}
	
	public void onResume() {
		if (mShareMapView != null) {
			mShareMapView.onResume();
		}
	}
	
	public void onPause() {
		if (mShareMapView != null) {
			mShareMapView.onPause();
		}
	}
	
	private ProgressDialog showProgressBar() {
		// Shows a loading dialog that the user cannot cancel; the true and false arguments make it
		// indeterminate and not cancelable.
		ProgressDialog pd = ProgressDialog.show(mContext, null,
				mContext.getResources().getString(R.string.loading), true,
				false);
		pd.show();
		return pd;
    }
	
	private void cancelProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
			// Clearing the reference lets the next share open its own dialog.
			mProgressDialog = null;
		}
	}
	
	/**
	 * Sets the mode given instead of flipping it, with the same scrolling and touch changes as
	 * toggleEditMode.
	 */
	public void setEditMode(boolean isEditable) {
		if (mPhotoViewPager != null) {
			if (isEditable) {
				mPhotoViewPager.setScrollable(false);
				
				// Set all page view editor touch able
				for (View view : mPhotoViewHolder.values()) {
					if (view instanceof ShareBackgroundEditorView) {
						((ShareBackgroundEditorView) view).setTouchAble(true);
					} else if (view instanceof ShareMapView) {
						((ShareMapView)view).setTouchAble(true);
					}
				}
			} else {
				mPhotoViewPager.setScrollable(true);
				for (View view : mPhotoViewHolder.values()) {
					if (view instanceof ShareBackgroundEditorView) {
						((ShareBackgroundEditorView) view).setTouchAble(false);
					} else if (view instanceof ShareMapView) {
						((ShareMapView)view).setTouchAble(false);
					}
				}
			}
		}
	}
	
	public void createSharePictureAndStartShare(Activity shareActivity) {
		// Leaves edit mode before the frame is drawn into the share bitmap.
		setEditMode(false);
		new GenerateShareContentTask(shareActivity).execute();
	}

	/**
	 * Produces the file Uri of the saved image, or null when saving failed.
	 */
	private class GenerateShareContentTask extends AsyncTask<Void, Void, Uri>{
	    Bitmap backgroundBitmap;
	    
	    Activity shareActivity;
	    
	    public GenerateShareContentTask(Activity activity) {
	        shareActivity = activity;
	    }
	    
		@Override
        protected void onPreExecute() {
			// The capture bitmap is allocated only when the frame is built and no dialog is already
			// showing. It takes the root view's current size, which must be non-zero.
			if (mRootView != null && (mProgressDialog == null || !mProgressDialog.isShowing())) {
                mProgressDialog = showProgressBar();
                backgroundBitmap = Bitmap.createBitmap(mRootView.getWidth(), mRootView.getHeight(), Bitmap.Config.ARGB_8888);
                // Renders the whole frame, including the current page, into the bitmap. This
                // stays on the UI thread, which owns the views; only the file is written in the
                // background.
                Canvas contentCanvas = new Canvas(backgroundBitmap);
                mRootView.draw(contentCanvas);
            }
        }
		
		private File getSdCardShareDir() {
			// A folder named AddingShare in the external storage root, created when missing.
			File shareDir = new File(Environment.getExternalStorageDirectory(), "AddingShare");
			if (!shareDir.exists()) {
				shareDir.mkdir();
			}
			
			return shareDir;
		}
		
		@Override
		protected Uri doInBackground(Void... params) {
		    Uri resultFileUri = null;
		    // Only runs when onPreExecute drew a bitmap.
		    if (params.length >= 0 && backgroundBitmap != null) {
	            File shareFolder = getSdCardShareDir();
	    		// Every share writes the same file name, replacing the previous image.
	    		File shareFile = new File(shareFolder, "/addingshare.png");
	    		
	    		// The try-with-resources block closes the stream. PNG is lossless, so the quality
	    		// value 80 has no effect.
	    		try (BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(shareFile))) {
					backgroundBitmap.compress(CompressFormat.PNG,80,os);
					os.flush();
				} catch (Exception e) {
					// Any failure while writing gives a null result, which onPostExecute reports
					// with a toast.
					return resultFileUri;
				}
	            
	    		resultFileUri = Uri.fromFile(shareFile);
		    }
		    
		    return resultFileUri;
		}

		@Override
		protected void onPostExecute(Uri resultFileUri) {
			// A share started before the run loaded, or while another was still saving, made no
			// bitmap; a share already saving goes on and closes its own dialog.
			if (backgroundBitmap == null) {
				return;
			}
			// The bitmap is needed only for writing, which is done by now, so its memory is freed
			// here.
			backgroundBitmap.recycle();
			
			// The dialog closes before either the failure toast or the chooser appears.
			cancelProgressDialog();
			
			if (resultFileUri == null) {
				Toast.makeText(mContext, R.string.share_failed, Toast.LENGTH_SHORT).show();
				return;
			}
			// Sends the saved PNG through a chooser titled with the share_title string.
			Intent shareIntent = new Intent();
	    	shareIntent.setAction(Intent.ACTION_SEND);
	    	shareIntent.putExtra(Intent.EXTRA_STREAM, resultFileUri);
	    	shareIntent.setType("image/png");
	    	shareIntent = Intent.createChooser(shareIntent, mContext.getString(R.string.share_title));
	    	
	    	// The chooser is started from the activity given to the share call, not from mContext.
	    	shareActivity.startActivity(shareIntent);
		}
	}
}
