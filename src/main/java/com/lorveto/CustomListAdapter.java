/*
 * Binds a RecyclerView list in which each RingtoneItem's state value doubles as its view type.
 * LOCKED and UNLOCKED entries get a ringtone row, and any other state gets a native-ad row filled
 * from listOfNativeAds. Playback shares static state with MainActivity: one MediaPlayer, the
 * playing position and the ID of the row last pressed. A row press starts or stops the asset
 * melody, PlaybackUpdater polls the player every 100 ms to fill the bound progress bar, and
 * notifyDataSetChanged rebinds the rows so the icons and the progress bar follow mPlayingPosition.
 */
package com.lorveto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.IOException;
import java.util.ArrayList;

public class CustomListAdapter extends RecyclerView.Adapter<CustomListAdapter.ItemHolder> {
	ArrayList<RingtoneItem> listOfRingtones;
	ArrayList<UnifiedNativeAd> listOfNativeAds;
	/**
	 * Each unlocked holder is recorded once on its first bind; the list only grows.
	 */
	ArrayList<RingtoneHolder> listOfRingtoneHolders;
	DisplayImageOptions options;
	LayoutInflater mInflater;
	Activity activity;
	RecyclerView recyclerView;
	/**
	 * Runs on the thread that builds the adapter, so the progress updates reach views from there.
	 */
	Handler mHandler = new Handler();

	/**
	 * Only this one updater exists, so at most one progress bar is driven at a time.
	 */
	PlaybackUpdater mProgressUpdater = new PlaybackUpdater();

	public CustomListAdapter(Activity activity, RecyclerView recyclerView, ArrayList<RingtoneItem> listOfRingtones, ArrayList<UnifiedNativeAd> listOfNativeAds) {
		this.activity = activity;
		this.listOfRingtones = listOfRingtones;
		this.listOfNativeAds = listOfNativeAds;
		this.recyclerView = recyclerView;
		this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_launcher)
		.showImageForEmptyUri(R.drawable.ic_launcher)
		.showImageOnFail(R.drawable.ic_launcher)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();

		listOfRingtoneHolders = new ArrayList<RingtoneHolder>();
	}

	/**
	 * Loads the item's asset into the shared player, creating the player first if it is null.
	 * Preparation is synchronous, so the player is ready when this returns. On an IOException the
	 * playing state is cleared through stopPlayback.
	 */
	public void prepareMelody(final int position) {
		if (MainActivity.mMediaPlayer != null) {
			MainActivity.mMediaPlayer.reset();
			try {
				AssetFileDescriptor mediaFile = activity.getAssets().openFd(listOfRingtones.get(position).resource);
				// The start offset and length are needed because an asset descriptor can point
				// into a larger file.
				MainActivity.mMediaPlayer.setDataSource(mediaFile.getFileDescriptor(), mediaFile.getStartOffset(), mediaFile.getLength());
				MainActivity.mMediaPlayer.prepare();
				MainActivity.mMediaPlayer.setLooping(false);
				mediaFile.close();
			} catch (IOException e) {
				e.printStackTrace();
				stopPlayback(null);
			}
		} else {
			MainActivity.mMediaPlayer = new MediaPlayer();
			MainActivity.mMediaPlayer.reset();
			try {
				AssetFileDescriptor mediaFile = activity.getAssets().openFd(listOfRingtones.get(position).resource);
				MainActivity.mMediaPlayer.setDataSource(mediaFile.getFileDescriptor(), mediaFile.getStartOffset(), mediaFile.getLength());
				MainActivity.mMediaPlayer.prepare();
				MainActivity.mMediaPlayer.setLooping(false);
				mediaFile.close();
			} catch (IOException e) {
				e.printStackTrace();
				stopPlayback(null);
			}
		}
	}


	// Stops the given ImageView's playback and resets it's icon
	private void stopPlayback(ImageView v) {
		if (v != null) {
			v.setImageResource(R.drawable.btn_play_selector);
		}
		MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
		// Detaching the bar makes the updater's next run skip its update and stop reposting
		// itself.
		mProgressUpdater.mBarToUpdate = null;
		if (MainActivity.mMediaPlayer != null && MainActivity.mMediaPlayer.isPlaying())
			MainActivity.mMediaPlayer.stop();
	}


	@Override
	public CustomListAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ItemHolder holder;
		// Both ringtone states share one layout; the LOCKED look is applied in onBindViewHolder.
		if(viewType == RingtoneItem.State.LOCKED.getValue() || viewType == RingtoneItem.State.UNLOCKED.getValue()){
			holder = new RingtoneHolder(mInflater.inflate(R.layout.ringtone_list_item, parent, false));
		}else{
			holder = new NativeAdHolder(mInflater.inflate(R.layout.link_list_item, parent, false));
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemHolder mHolder, final int position) {
		final int type = getItemViewType(position);
		if(mHolder instanceof RingtoneHolder){
			final RingtoneHolder holder = (RingtoneHolder) mHolder;
			if (type == RingtoneItem.State.UNLOCKED.getValue()) {
				holder.ringtoneID = listOfRingtones.get(position).title;
				if(listOfRingtoneHolders != null && !listOfRingtoneHolders.contains(holder)){
					listOfRingtoneHolders.add(holder);
				}
				holder.btnSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag is set before launching, so more taps are ignored until it is
						// cleared again.
						if (!MainActivity.isLockedForSettingsPressed) {
							MainActivity.currentPlayingRingtoneID = holder.ringtoneID;
							MainActivity.isLockedForSettingsPressed = true;
							Intent mSettings = new Intent(activity, SettingsActivity.class);
							mSettings.putExtra("ringtoneNameWithExtension", listOfRingtones.get(position).title);
							mSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(mSettings);
							// Opening settings also stops any melody that is playing.
							onMelodyComplete();
						}
					}
				});

				// A recycled holder that now shows the playing item takes over the updater's bar.
				if (position == MainActivity.mPlayingPosition) {
					mProgressUpdater.mBarToUpdate = holder.mProgressBar;
					mHandler.postDelayed(mProgressUpdater, 100);
					holder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
				} else {
					holder.btnPlayStop.setImageResource(R.drawable.btn_play_selector);
					holder.mProgressBar.setProgress(0);
					// Without this, a recycled holder's bar would keep receiving another item's
					// progress.
					if (mProgressUpdater.mBarToUpdate == holder.mProgressBar) {
						mProgressUpdater.mBarToUpdate = null;
					}
				}

			}else if(type == RingtoneItem.State.LOCKED.getValue()){
				// Because the view type equals the state, locked holders are reused only for
				// locked items, so this alpha needs no reset elsewhere.
				holder.rlRingtoneItemRoot.setAlpha(0.5f);
				holder.btnPlayStop.setImageResource(R.drawable.play);
				holder.btnSettings.setImageResource(R.drawable.settings);
			}

			if (holder.rlRingtoneItemRoot != null) {
				holder.rlRingtoneItemRoot.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A locked holder never sets ringtoneID, so it keeps its default "".
						MainActivity.currentPlayingRingtoneID = holder.ringtoneID;
						listItemPressedHandler(type, position, holder);        
					}

				});
			}
			holder.imgRingtone.setImageResource(R.drawable.ic_launcher);
			// Drops the last four characters, so "Bass Drop.mp3" shows as "Bass Drop"; titles must
			// be at least four characters long.
			holder.txtRingtoneTitle.setText(listOfRingtones.get(position).title.substring(0, listOfRingtones.get(position).title.length() - 4));

			holder.txtRingtoneTitle.setTypeface(UIApplication.customTitle, Typeface.ITALIC);
			holder.txtRingtoneSize.setText(listOfRingtones.get(position).info + "KB - " + activity.getString(R.string.txt_size));
			holder.txtRingtoneSize.setTypeface(UIApplication.customRest);
		}else{
			if (listOfNativeAds != null && listOfNativeAds.size() > 0) {
				final NativeAdHolder linkHolder = (NativeAdHolder) mHolder;
				// Ad entries sit in listOfRingtones as placeholders whose
				// nativeAdIndexInOriginalList picks the ad; when the ad list is empty the row is
				// left unbound.
				UnifiedNativeAd adModel = listOfNativeAds.get(listOfRingtones.get(position).nativeAdIndexInOriginalList);

				linkHolder.txtAppTitle.setText(adModel.getHeadline());
				linkHolder.txtActionButtonTitle.setText(adModel.getCallToAction());

				//Ako ima drukcije ime za ID ikonice od View ID ikonice OBAVEZNO napiti ovo !!!
				linkHolder.rlLinkItemRoot.setIconView(linkHolder.imgAppIcon);
				if(adModel.getIcon() != null){
					((ImageView) linkHolder.rlLinkItemRoot.getIconView()).setImageDrawable(adModel.getIcon().getDrawable());
				}
				linkHolder.rlLinkItemRoot.setHeadlineView(linkHolder.txtAppTitle);
				linkHolder.rlLinkItemRoot.setCallToActionView(linkHolder.txtActionButtonTitle);

				//Ovo mora biti poslednja linija koda
				linkHolder.rlLinkItemRoot.setNativeAd(adModel);
			}
		}
	}

	@Override
	public int getItemViewType(int position) {
		// The state's int value serves as the view type that onCreateViewHolder switches on.
		return listOfRingtones.get(position).state.getValue();
	}

	@Override
	public int getItemCount() {		
		// The count includes the ad placeholder entries.
		return listOfRingtones.size();
	}

	/**
	 * Stops playback and clears the shown progress of the row whose title matches
	 * currentPlayingRingtoneID, if that row is on screen; otherwise it only resets the shared
	 * state. In both cases the pending progress callbacks are removed.
	 */
	private void onMelodyComplete() {
		RelativeLayout viewOfPressedRingtone = getViewBySongTitle(); 


		if(viewOfPressedRingtone != null) {
			MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
			if(viewOfPressedRingtone != null){
				ProgressBar ringtoneProgress = (ProgressBar)viewOfPressedRingtone.findViewById(R.id.ringtoneProgress);
				if(ringtoneProgress != null){
					ringtoneProgress.setProgress(0);
				}
			}
			stopPlayback((ImageView) viewOfPressedRingtone.findViewById(R.id.btnPlay));
			if(mHandler != null){
				mHandler.removeCallbacks(mProgressUpdater);
			}
		} else {
			stopPlayback(null);
			if(mHandler != null){
				mHandler.removeCallbacks(mProgressUpdater);
			}

		}
	}


	// Handles when an item in the song list is selected
	// MainActivity.mPlayingPosition is used as a global variable throughout the application
	void listItemPressedHandler(final int type, final int pos, final RingtoneHolder holder) {
		if (type == RingtoneItem.State.UNLOCKED.getValue()) {          
			// Pressing the item that is playing stops it; any other unlocked item replaces the
			// current melody.
			if (pos == MainActivity.mPlayingPosition) {
				stopPlayback(holder.btnPlayStop);
			} else {
				holder.btnPlayStop.setImageResource(R.drawable.btn_stop_selector);
				MainActivity.mPlayingPosition = pos;
				prepareMelody(pos);                   
				MainActivity.mMediaPlayer.start();
				// When playback finishes, the shared state is reset and the list rebinds to show
				// the play icon again.
				MainActivity.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer arg0) {
						onMelodyComplete();
						notifyDataSetChanged();
					}
				});              
			}       
			// Rebinding every row restores the previous row's play icon and attaches the updater
			// to the new row.
			notifyDataSetChanged();
		} else if(listOfRingtones.get(pos).state == RingtoneItem.State.LOCKED) {
			Toast toast = Toast.makeText(activity, activity.getString(R.string.ringtone_locked), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	// Used as a helper method to return a relativeLayout with specific id	
	RelativeLayout getViewBySongTitle(){
		// Only rows attached to the RecyclerView are searched, so a row scrolled off screen
		// returns null.
		if (MainActivity.currentPlayingRingtoneID == null || MainActivity.currentPlayingRingtoneID.equals("")) {
			return null;
		} else {
			for (int i = 0; i < recyclerView.getChildCount(); i++) {
				TextView id = (TextView) recyclerView.getChildAt(i).findViewById(R.id.txtRingtoneTitle);
				// Matching is by prefix against the ID minus its four-character extension: "Bass
				// Drop.mp3" also matches a row titled "Bass Drop Remix", and the first child in
				// layout order wins.
				if (id != null && id.getText().toString().startsWith(MainActivity.currentPlayingRingtoneID.substring(0, MainActivity.currentPlayingRingtoneID.length() - 4))) {   
					// The row root must be a RelativeLayout for this cast.
					return (RelativeLayout) recyclerView.getChildAt(i);
				}
			}
			return null;
		}
	}


	//Holder klase
	class ItemHolder extends RecyclerView.ViewHolder{
		/**
		 * Common base so that onCreateViewHolder can return either holder kind.
		 */
		public ItemHolder(View itemView) {
			super(itemView);
		}
	}	
	class RingtoneHolder extends ItemHolder{
		TextView txtRingtoneTitle;
		TextView txtRingtoneSize;
		ImageView imgRingtone;
		ImageView btnPlayStop;
		ImageView btnSettings;
		ProgressBar mProgressBar;
		RingtoneItem.State ringtoneState;
		RelativeLayout rlRingtoneItemRoot;
		String ringtoneID = "";
		public RingtoneHolder(View view) {
			super(view);
			txtRingtoneTitle = (TextView) view.findViewById(R.id.txtRingtoneTitle);
			txtRingtoneSize = (TextView) view.findViewById(R.id.txtRingtoneSize);
			imgRingtone = (ImageView) view.findViewById(R.id.imgRingtone);
			btnPlayStop = (ImageView) view.findViewById(R.id.btnPlay);
			btnSettings = (ImageView) view.findViewById(R.id.btnSettings);
			mProgressBar = (ProgressBar) view.findViewById(R.id.ringtoneProgress);
			rlRingtoneItemRoot = (RelativeLayout) view.findViewById(R.id.rlRingtoneItemRoot);
		}
	}
	class NativeAdHolder extends ItemHolder{
		ImageView imgAppIcon;
		TextView txtAppTitle;
		TextView txtActionButtonTitle;
		UnifiedNativeAdView rlLinkItemRoot;

		public NativeAdHolder(View view) {
			super(view);
			txtAppTitle = (TextView)view.findViewById(R.id.txtAppTitle);
			txtActionButtonTitle = (TextView)view.findViewById(R.id.txtActionButtonTitle);
			imgAppIcon = (ImageView)view.findViewById(R.id.imgAppIcon);
			rlLinkItemRoot = (UnifiedNativeAdView) view.findViewById(R.id.rlLinkItemRoot);
		}
	}



	//Klase
	private class PlaybackUpdater implements Runnable {
		public ProgressBar mBarToUpdate = null;
		@Override
		public void run() {
			// Only while something plays and a bar is attached; otherwise the chain of reposts
			// ends.
			if (MainActivity.mPlayingPosition != MainActivity.NOT_PLAYING && mBarToUpdate != null && MainActivity.mMediaPlayer != null) {
				// Integer percentage: 4500 ms played of 18000 ms gives 450000 / 18000 = 25.
				mBarToUpdate.setProgress(
						(MainActivity.mMediaPlayer.getCurrentPosition() * 100) / MainActivity.mMediaPlayer.getDuration() 
						);
				mHandler.postDelayed(this, 100);
			}
		}
	}
}
