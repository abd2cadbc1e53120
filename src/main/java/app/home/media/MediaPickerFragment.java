/*
 * Shows the user's saved media in a grid with four sections, in this order: videos, images, video
 * frames and subtitles. `loadData` looks up the views, and `initViews` then uses them to set up
 * the adapter, the grid and the ads, so `loadData` must run first. `updateItemWidth` measures the
 * `RecyclerView` after layout, then calls `loadItems`. `loadItems` builds every section through
 * the scheduler pair from `Schedulers.ioToMain` and swaps the result into the adapter. File-change
 * events only set `needsReload`. The reload then happens in `refreshIfNeeded` while the fragment
 * is visible, or in `onResume`.
 */
package app.home.media;

import adapter.BaseItem;
import adapter.BaseRecyclerAdapter;
import adapter.ItemWithSpan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.AdManager;

import app.data.model.WorkItemInfoUpdateEvent;
import app.event.ImagesChangedEvent;
import app.event.RecordSavedEvent;
import app.event.Video2ImgEvent;
import app.filelist.FileListItem;
import app.mediacache.MediaFileUtils;
import app.rx.Schedulers;
import app.rx.SimpleObserver;
import app.ui.base.BaseFragment;
import app.util.AppContext;
import app.util.ResultTask;
import app.util.FileUtil;

import cn.com.garnolio.base.widget.DebouncedClickListener;
import cn.com.garnolio.tailor.R;
import cn.com.garnolio.tailor.setting.SettingActicity;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.material.card.MaterialCardView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import org.greenrobot.eventbus.ThreadMode;

import ui.list.ItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaPickerFragment extends BaseFragment {
	
	private TextView titleView;
	private MaterialCardView settingCard;
	private RecyclerView recyclerView;
	private BaseRecyclerAdapter<BaseItem> adapter;
	/**
	 * Pixel width of one grid cell. A value of zero or less means it has not been measured yet,
	 * which forces a re-measure and reload on the next refresh or resume.
	 */
	private int itemWidth;
	private int spanCount;
	private ViewGroup adContainer;
	/**
	 * Set by the file-change events and cleared as soon as a re-measure has been posted, not when
	 * the load finishes.
	 */
	private boolean needsReload;


	/**
	 * Adds a header, then one item per file, using type 102 for GIF files and 100 for all other
	 * files. Each entry of gif/ is expanded through `listFilesByFileTimestamp`, while entries of
	 * bmpedit/ are added as they are. A spanning placeholder stands in when no files are found.
	 */
	private void addImages(List<BaseItem> list) {
		ItemAdapter item_adapter=new ItemAdapter(R.string.ta_img,spanCount);
		list.add(item_adapter);
		
		//外部
		List<File> files=new ArrayList<>();
		File[] external_files=FileUtil.getExternalDir("gif/").listFiles();
		// `File.listFiles` returns null when the directory is missing or cannot be read, so that
		// case counts as zero entries.
		final int external_files_len=external_files!=null?external_files.length:0;
		for(int i=0; i<external_files_len; i++) {
			files.addAll(MediaFileUtils.listFilesByFileTimestamp( external_files[i]));
		}
		File[] external_bmp_files=FileUtil.getExternalDir("bmpedit/").listFiles();
		final int external_bmp_files_len=external_bmp_files!=null?external_bmp_files.length:0;
		for(int i=0;i<external_bmp_files_len;i++) {
			files.add(external_bmp_files[i]);
		}
		
		MediaFileUtils.sortByFileTimestamp(files,false);
		final int size=files.size();
		
		for(int i=0; i<size; i++) {
			final File f = files.get(i);
			FileListItem item = new FileListItem(f, false, FileUtil.isGifFile(f) ? 102 : 100, itemWidth, null);
			list.add(item);
		}
		
		if (size <= 0) {
			var s1 = new ItemWithSpan(itemWidth, spanCount);
			list.add(s1);
		}
	}
	
	/**
	 * Each entry of videoedit/ is listed. An entry that yields no files is deleted; `File.delete`
	 * only removes files or empty directories, and its result is ignored. Files directly under
	 * videocap/ are added too, and all are sorted by `sortByNameTimestamp` and shown as type 105.
	 */
	private void addVideos(List<BaseItem> list) {
		ItemAdapter item_adapter=new ItemAdapter(R.string.ta_video,spanCount);
		list.add(item_adapter);
		
		//外部
		File[] external_files=FileUtil.getExternalDir("videoedit/").listFiles();
		final int external_files_len=external_files!=null?external_files.length:0;
		
		List<File> files=new ArrayList<>();
		
		for(int i=0; i<external_files_len; i++) {
			List<File> video = MediaFileUtils.listFiles( external_files[i]);
			if(video.size()>0) files.addAll(video);
			else external_files[i].delete();
		}
		
		List<File> external_video = MediaFileUtils.listFiles( FileUtil.getExternalDir("videocap/"));
		if(external_video.size()>0) files.addAll(external_video);
		
		MediaFileUtils.sortByNameTimestamp(files);
		final int size=files.size();
		
		for(int i=0;i<size;i++) {
			FileListItem item = new FileListItem(files.get(i), false, 105, itemWidth, null);
			list.add(item);
		}
		
		if (size <= 0) {
			var s1 = new ItemWithSpan(itemWidth, spanCount);
			list.add(s1);
		}
	}
	
	/**
	 * Only directories inside videoframe/ are scanned, one level deep. Plain files at the top
	 * level are skipped.
	 */
	private void addVideoFrames(List<BaseItem> list) {
		ItemAdapter item_adapter=new ItemAdapter(R.string.ta_video_frame,spanCount);
		list.add(item_adapter);
		
		//外部
		List<File> files=new ArrayList<>();
		File[] external_files=FileUtil.getExternalDir("videoframe/").listFiles();
		
		for(int i=0, j=external_files!=null? external_files.length:0; i<j; i++){
			if (external_files[i].isDirectory()){
				File[] video = external_files[i].listFiles();
				int n = video != null ? video.length : 0;
				for (int k = 0; k<n; k++) files.add(video[k]);
			}
		}
		
		// `size` is read before the `hasNoImage` filter, so the placeholder depends on the raw
		// file count and not on how many items are actually added.
		final int size=files.size();
		MediaFileUtils.sortByLeadingTimestamp( files );
		
		for(int i=0;i<size;i++) {
			FileListItem item = new FileListItem(files.get(i), false, 103, itemWidth, null);
			if(!item.hasNoImage())list.add(item);
		}
		
		if (size <= 0) {
			var s1 = new ItemWithSpan(itemWidth, spanCount);
			list.add(s1);
		}
	}
	
	/**
	 * Collects the directories returned by `listDirectories` for each entry of subtitle/ and shows
	 * them as type 101. Like the video frames, they are kept only if `hasNoImage` is false.
	 */
	private void addSubtitles(List<BaseItem> list) {
		ItemAdapter item_adapter=new ItemAdapter(R.string.ta_subtitles,spanCount);
		list.add(item_adapter);
		
		//外部
		List<File> files=new ArrayList<>();
		File[] external_files=FileUtil.getExternalDir("subtitle/").listFiles();
		
		for(int i=0, j=external_files!=null? external_files.length:0; i<j; i++){
			files.addAll(MediaFileUtils.listDirectories(external_files[i]));
		}
		final int size=files.size();
		MediaFileUtils.sortByLeadingTimestamp( files );
		
		for(int i=0;i<size;i++) {
			FileListItem item = new FileListItem(files.get(i), false, 101, itemWidth, null);
			if(!item.hasNoImage())list.add(item);
		}
		
		if (size <= 0) {
			var s1 = new ItemWithSpan(itemWidth, spanCount);
			list.add(s1);
		}
	}
	
	@Override
	public void setVisible(boolean v) {
		super.setVisible(v);
		refreshIfNeeded();
	}
	
	/**
	 * Does nothing while the fragment is hidden. An event received then only sets the flag, and
	 * the reload waits for `setVisible(true)` or `onResume`.
	 */
	private void refreshIfNeeded() {
		if (!visible) return;
		if(itemWidth<=0 || needsReload){
			updateItemWidth();
			needsReload = false;
		}
	}
	/**
	 * The loading indicator is switched on here and switched off in both `onError` and
	 * `onSuccess`.
	 */
	private void loadItems() {
		presenter.onLoadingChanged(true);
		// The four sections are appended in a fixed order to one fresh list inside `apply`. The
		// file scanning therefore runs on the subscribe thread chosen by `Schedulers.ioToMain`.
		Observable.just(new ArrayList<BaseItem>()).flatMap(new Function<List<BaseItem>, ObservableSource<List<BaseItem>>>() {
			@Override
			public ObservableSource<List<BaseItem>> apply(List<BaseItem> presets) {
				addVideos(presets);
				addImages(presets);
				addVideoFrames(presets);
				addSubtitles(presets);
				return Observable.just(presets);
			}
		}).compose(Schedulers.ioToMain()).subscribe(new SimpleObserver<List<BaseItem>>() {
			@Override
			public void onError(Throwable e) {
				super.onError(e);
				presenter.onLoadingChanged(false);
			}
			
			@Override
			public void onSuccess(List<BaseItem> adaptors) {
				super.onSuccess(adaptors);
				//ui线程中执行。
				adapter.replaceAll(adaptors, true);
				presenter.onLoadingChanged(false);
			}
		});
	}
	/**
	 * Posting to `recyclerView` delays the width read until the view has been laid out. For
	 * example, a width of 1080 px with a 2 dp margin of 6 px and 4 spans gives (1080-6)/4 = 268. A
	 * width of 0 gives (0-6)/4 = -1, so nothing is loaded and `itemWidth` stays at or below zero,
	 * which causes a retry later.
	 */
	private void updateItemWidth() {
		recyclerView.post(new ResultTask() {
			@Override
			public void execute() {
				int m = AppContext.dpToPx(2.0F);
				// This replaces the screen-based estimate made in `initViews`.
				itemWidth = (MediaPickerFragment.this.recyclerView.getWidth() - m)/spanCount;
				
				if(itemWidth<=0) return;
				
				loadItems();
			}
		});
	}
	
	@Override
	public void initViews() {
		// EventBus throws if the same subscriber registers twice, so this check keeps a repeated
		// `initViews` call safe.
		if(!EventBus.getDefault().isRegistered(this))EventBus.getDefault().register(this);
		// Large screens use 6 columns in portrait and 8 in landscape. Other screens use 4 in
		// portrait and 8 in landscape.
		spanCount=(AppContext.isLargeScreen())?(AppContext.isPortrait()?6:8):(AppContext.isPortrait()?4:8);
		itemWidth = (AppContext.isPortrait()? AppContext.getShorterSide(): AppContext.getLongerSide())/spanCount;
		adapter = new BaseRecyclerAdapter<BaseItem>(presenter);
		GridLayoutManager glm = new GridLayoutManager(getContext(),spanCount,GridLayoutManager.VERTICAL,false);
		// Each item sets its own span. Headers and placeholders receive `spanCount` in their
		// constructors.
		glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup(){
				@Override
				public int getSpanSize(int p1) {
					return adapter.getItem(p1).getSpanSize();
				}
			});
		recyclerView.setLayoutManager(glm);
		recyclerView.setAdapter(adapter);
		updateItemWidth();
		settingCard.setOnClickListener(new DebouncedClickListener(){
				@Override
				public void onDebouncedClick(View view) {
					SettingActicity.start(getActivity());
				}
		});
		// The ad is bound only in portrait, but `onDestroyView` cancels it in every orientation.
		if(AppContext.isPortrait()) {
			var adTemplate = adContainer.findViewById(R.id.adTemplate);
			AdManager.getInstance().bindView((TemplateView) adTemplate);
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		var adTemplate = adContainer.findViewById(R.id.adTemplate);
		AdManager.getInstance().cancelView((TemplateView) adTemplate);
		// Pairs with the registration in `initViews`.
		EventBus.getDefault().unregister(this);
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFileUpdateEvent(ImagesChangedEvent event){
		//重新获取图片信息
		needsReload = true;
		refreshIfNeeded();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Uses the same condition as `refreshIfNeeded`, but without the visibility check.
		if(itemWidth<=0 || needsReload){
			updateItemWidth();
			needsReload = false;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onVideo2ImgEvent(Video2ImgEvent event){
		//重新获取文件信息
		needsReload = true;
		refreshIfNeeded();
	}
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onVideoEditEvent(RecordSavedEvent event){
		//重新获取文件信息
		needsReload = true;
		refreshIfNeeded();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onWorkItemInfoUpdateEvent(WorkItemInfoUpdateEvent event){
		try {
			// Redraws the existing rows without rescanning any files. Any exception thrown here is
			// printed and swallowed.
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void loadData() {
		 this.titleView = rootView.findViewById(R.id.tvTitle);
		 this.settingCard = rootView.findViewById(R.id.cardSetting);
		 this.recyclerView = rootView.findViewById(R.id.mediaRecyclerView);
		adContainer = rootView.findViewById(R.id.adViewRoot);
	}

	@Override
	public int getLayoutId() {
		return R.layout.ta_home_frag_me;
	}

}
