/*
 * Shows the playlist as a two-column grid of titles and plays tracks through the bound audio cache
 * service and AudioService. A long press fetches a track's data, reads its ID3v1 tags and shows
 * them in dialog 2, with dialog 3 shown as a progress dialog while it waits. Broadcasts from the
 * playlist manager and the cache refresh the grid, trigger expansion of the playlist from resource
 * arrays, or start playback. The track-info flow is built by the four create* factories. A
 * 15-second timeout and a 500 ms progress loop both run on the handler until a callback or the
 * fallback stops them.
 */
package com.garderia.whistleringtone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * The audio player screen: the playlist's tracks in a grid. A tap plays a track once the audio
 * cache has it; a long press shows the track's tags in dialog 2, with dialog 3 as its progress.
 * Subclasses create their own callbacks through the four create* methods.
 */
public class AudioplayerActivity
  extends Activity
{
  static final String PLAYLIST_FILE = "playlist";
  /**
   * The cache service selects this same name, and createPlayIntent passes it on, so AudioService
   * looks up the same map.
   */
  static final String CACHE_FILE = "audio_cache";
  /**
   * After 15000 ms, or 15 s, without info, the timeout runnable removes dialog 3.
   */
  static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;
  static final long PROGRESS_UPDATE_MILLIS = 500L;
  
  /** Kept by the DataRequest listener for errors -1 and -3; the progress updates show it. */
  String errorMessage;
  /**
   * The info callbacks fill these fields, and onCreateDialog(2) reads them.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoGenre;
  String infoComment;
  String infoDescription;
  String infoFileName;
  boolean infoDialogShown;
  
  final Handler handler = new Handler();
  final TrackAdapter adapter = new TrackAdapter();
  /**
   * Using one Runnable instance lets stopProgressUpdates remove exactly the callbacks this loop
   * posted.
   */
  final Runnable progressUpdate = this::updateProgress;
  CacheApi cacheApi;
  DataRequest trackRequest;
  /**
   * Holds only the most recent timeout, and this is the one cancelTrackInfoTimeout removes.
   */
  Runnable trackInfoTimeout;
  ProgressDialog progressDialog;
  LocalBroadcastManager localBroadcast;
  
  final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // PLAYLIST_NOT_LOADED starts expansion and ALREADY_IN_CACHE plays the track at once. The
      // remaining registered actions, PLAYLIST_LOADED and PLAYLIST_EXPANDED, reload the grid from
      // the current playlist.
      if ((AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
        expandPlaylist();
      } else if ("com.garderia.whistleringtone.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        startService(createPlayIntent(intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI")));
      } else {
        adapter.setTracks(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
      }
    }
  };
  
  final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // Expects the binder to be a ServiceBinder whose service implements CacheApi.
      cacheApi = (CacheApi) ((ServiceBinder<?>) service).getService();
      cacheApi.selectFile(CACHE_FILE);
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // While this is null, playTrack ignores taps.
      cacheApi = null;
    }
  };
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    RecyclerView recyclerView = new RecyclerView(this);
    recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
    recyclerView.setAdapter(adapter);
    setContentView(recyclerView);
    
    localBroadcast = LocalBroadcastManager.getInstance(this);
    IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    filter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addAction(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
    filter.addAction("com.garderia.whistleringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
    // An intent filter matches only when it lists every category of the intent, so broadcasts that
    // carry CATEGORY_DEFAULT, as the cache services' broadcasts do, need this line.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver is registered before the playlist load starts, so the load's answer cannot
    // arrive unheard.
    localBroadcast.registerReceiver(receiver, filter);
    
    startService(new Intent("com.garderia.whistleringtone.AudioCache.action.START", null, this, AudioCacheService.class));
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
  }
  
  @Override
  protected void onDestroy()
  {
    localBroadcast.unregisterReceiver(receiver);
    unbindService(cacheConnection);
    // Removes the pending timeout and the progress loop, so neither runs after the activity is
    // gone.
    handler.removeCallbacksAndMessages(null);
    if (trackRequest != null) {
      trackRequest.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * No playlist was saved: a new empty one becomes current and is expanded from the resource
   * arrays, then saved.
   */
  void expandPlaylist()
  {
    // The empty playlist becomes current first, so that the EXPAND request and the later
    // PLAYLIST_EXPANDED refresh both work on it.
    AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
    Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
    intent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILES_RES_ID", R.array.track_files);
    intent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles);
    intent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions);
    intent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types);
    intent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }
  
  Intent createPlayIntent(String url)
  {
    // Uses the same action and extras that AudioService.onStartCommand checks.
    Intent intent = new Intent("com.garderia.whistleringtone.AudioService.action.PLAY", null, this, AudioService.class);
    intent.putExtra("com.garderia.whistleringtone.extra.FROM_URI", url);
    intent.putExtra("com.garderia.whistleringtone.extra.AUDIO_CACHE_FILENAME", CACHE_FILE);
    return intent;
  }
  
  /**
   * Asks the audio cache for the track; once it is downloaded the pending intent plays it, and one
   * already in the cache is played on the ALREADY_IN_CACHE broadcast.
   */
  void playTrack(AudioItem item)
  {
    if (cacheApi != null) {
      // The request code is the URL's hash, which gives each track its own PendingIntent, and
      // FLAG_UPDATE_CURRENT refreshes the extras of one that already exists. Two URLs with equal
      // hashes share a single PendingIntent.
      PendingIntent autoplay = PendingIntent.getService(this, item.fileName.hashCode(), createPlayIntent(item.fileName),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      cacheApi.download(item.fileName, false, true, autoplay);
    }
  }
  
  void showTrackInfo(AudioItem item)
  {
    // Clearing this keeps an error from an earlier request out of this progress dialog.
    errorMessage = null;
    // The first time, this creates progressDialog through onCreateDialog(3), and updateProgress
    // needs that dialog to be showing.
    showDialog(3);
    trackInfoTimeout = createInfoTimeout();
    handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
    handler.post(progressUpdate);
    // Only audio/mpeg tracks are fetched. Other types go straight to the fallback, which cancels
    // the timeout and progress loop that were just posted.
    if ("audio/mpeg".equals(item.trackType)) {
      trackRequest = new DataRequest(item.fileName, createDataListener(item));
      trackRequest.start();
    } else {
      createInfoFallback(item).run();
    }
  }
  
  /**
   * Runs on the request's worker thread; the info callback runs on the UI thread.
   */
  void onTrackDataLoaded(AudioItem item, ResultData result)
  {
    // The ID3v1 parse runs on the request's thread, and only the callback is passed to the UI
    // thread.
    TrackInfo info = TrackInfo.fromId3v1(result.data);
    InfoCallback callback = createInfoCallback(item);
    runOnUiThread(() -> callback.onTrackInfo(info));
  }
  
  void cancelTrackInfoTimeout()
  {
    handler.removeCallbacks(trackInfoTimeout);
  }
  
  /**
   * Dialog 2 is made again from the info fields the next time it is shown.
   */
  void updateTrackInfo()
  {
    // The dialog is removed so that showDialog(2) calls onCreateDialog again; otherwise the cached
    // dialog would show the previous track's text.
    removeDialog(2);
  }
  
  void stopProgressUpdates()
  {
    handler.removeCallbacks(progressUpdate);
  }
  
  void updateProgress()
  {
    // The loop reposts itself only while dialog 3 is showing. Once the timeout or a callback
    // removes that dialog, the next tick, at most 500 ms later, ends the chain.
    if (progressDialog != null && progressDialog.isShowing()) {
      if (errorMessage != null) {
        progressDialog.setMessage(errorMessage);
      }
      handler.postDelayed(progressUpdate, PROGRESS_UPDATE_MILLIS);
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == 3) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.loading_track_info));
      return progressDialog;
    }
    if (id == 2) {
      String[] labels = getResources().getStringArray(R.array.info_labels);
      // Each index pairs with the same index in R.array.info_labels, so that array needs at least
      // seven entries. Null or empty values are skipped. For example, with only the artist and the
      // description set, the text has two lines, and trim() drops the final newline.
      String[] values = { infoArtist, infoAlbum, infoYear, infoGenre, infoComment, infoDescription, infoFileName };
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < values.length; i++) {
        if (values[i] != null && values[i].length() > 0) {
          text.append(labels[i]).append(": ").append(values[i]).append('\n');
        }
      }
      Dialog dialog = new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(text.toString().trim())
        .setPositiveButton(android.R.string.ok, null).create();
      // Dismissing the dialog resets the flag that the info callbacks set before showing it.
      dialog.setOnDismissListener(shown -> infoDialogShown = false);
      return dialog;
    }
    return super.onCreateDialog(id);
  }
  
  DataRequest.Listener createDataListener(AudioItem item)
  {
    // Each of the four factories can be overridden, so a subclass can supply its own listener,
    // callback, fallback or timeout.
    return new AudioplayerDataListener(this, item);
  }
  
  InfoCallback createInfoCallback(AudioItem item)
  {
    return new AudioplayerInfoCallback(this, item);
  }
  
  Runnable createInfoFallback(AudioItem item)
  {
    return new AudioplayerInfoFallback(this, item);
  }
  
  Runnable createInfoTimeout()
  {
    return new AudioplayerInfoTimeout(this);
  }
  
  /**
   * One text tile a track: a tap plays it, a long press shows its info.
   */
  final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
  {
    /**
     * The list stays empty until a playlist broadcast calls setTracks.
     */
    List<AudioItem> tracks = Collections.emptyList();
    
    void setTracks(List<AudioItem> tracks)
    {
      this.tracks = tracks;
      notifyDataSetChanged();
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
      TextView view = new TextView(parent.getContext());
      // Converts 16 dp to pixels; at a density of 2.0 this gives 32 px on each side.
      int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
      view.setPadding(padding, padding, padding, padding);
      // An empty anonymous subclass is used because RecyclerView.ViewHolder is abstract.
      return new RecyclerView.ViewHolder(view) {};
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
      AudioItem item = tracks.get(position);
      ((TextView) holder.itemView).setText(item.title);
      // Listeners are set again on every bind, so a recycled view acts on its new track and not on
      // the old one.
      holder.itemView.setOnClickListener(view -> playTrack(item));
      holder.itemView.setOnLongClickListener(view -> {
        showTrackInfo(item);
        return true;
      });
    }
    
    @Override
    public int getItemCount()
    {
      return tracks.size();
    }
  }
}
