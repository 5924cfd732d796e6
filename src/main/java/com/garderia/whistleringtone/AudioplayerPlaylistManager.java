/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in private shared preferences, so static helpers such as isExpanding can
 * read it from any ContextWrapper. A successful load or expand stores its result in the static
 * currentPlaylist, which a later EXPAND or SAVE reads. CANCEL intents are acted on in
 * onStartCommand on the main thread and set flags that the worker checks after each long step.
 */
package com.garderia.whistleringtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
   * setCurrentPlaylist callers; LOAD and EXPAND replace it only on success.
   */
  private static Playlist currentPlaylist;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing here clears it, so once set it holds for the rest of this instance.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status; setStatus also persists it, and it starts as UNKNOWN.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the store of the current load or save so onStartCommand and onDestroy can mark it
   * CANCELLED.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  public AudioplayerPlaylistManager()
  {
    // The name labels the IntentService worker thread.
    super("Audioplayer_1581179395_c3ed0e0cda_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME", filename);
    
    // A max age of 0 replaces the 24-hour default read in onHandleIntent and, in loadPlaylist,
    // accepts a saved playlist of any age.
    intent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast method uses this manager, so none of them can run before onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // While SAVING the store is left alone, so a save in progress is not marked cancelled; only a
    // pending or running load is.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && (((this.loader.isPending()) || (this.loader.isRunning()))))
    {
      this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
    }
    if ((this.expander != null) && (((this.expander.isPending()) || (this.expander.isRunning()))))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME");
        
        // 86400000 ms is 24 hours, used only when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.garderia.whistleringtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        
        // A null name is reported without a FILENAME extra, since broadcastError skips null
        // values.
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The cancel test comes before the null test, so a cancelled load that also returned
          // null is reported as CANCELLED_LOADING rather than as not loaded.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.STATUS", this.status.name());
            
            broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME", filename);
            
            this.broadcastManager.sendBroadcast(broadcastIntent);
          } else if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // Stored before the broadcast goes out, so a receiver calling getCurrentPlaylist sees
            // the new playlist.
            currentPlaylist = playlist;
            
            broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME", filename);
            
            broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            
            this.broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      } else if ("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // EXPAND works on the playlist from the last successful LOAD or EXPAND, or one given to
        // setCurrentPlaylist; with none it reports ERROR_EXPANDING with neither extra.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          
          // Each id defaults to 0 when missing; all four must name string-array resources for the
          // getStringArray calls below.
          int filesResId = intent.getIntExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILES_RES_ID", 0);
          
          int titlesResId = intent.getIntExtra("com.garderia.whistleringtone.PlaylistManager.extra.TITLES_RES_ID", 0);
          
          int descriptionsResId = intent.getIntExtra("com.garderia.whistleringtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          
          int trackTypesResId = intent.getIntExtra("com.garderia.whistleringtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          String filename = intent.getStringExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME");
          
          boolean saveAfter = false;
          // A null filename passes this test and the flag is read; savePlaylist then rejects the
          // null name and reports ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfter = intent.getBooleanExtra("com.garderia.whistleringtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          
          Playlist newPlaylist = null;
          // A cancel before expanding skips it and is reported below, as one while expanding is.
          if ((!this.cancelled) && (playlist != null)) {
            Resources res = getResources();
            if (res != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              
              if (this.expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                // Id and title went to the constructor; these copies keep the source playlist's
                // remaining metadata on the expanded one.
                this.expander.description = playlist.description;
                this.expander.artwork = playlist.artwork;
                this.expander.category = playlist.category;
                this.expander.language = playlist.language;
                
                newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          
          // The expander flag is checked too, so a cancel that arrived while addTracks or build
          // ran is reported as CANCELLED_EXPANDING with the old playlist's id.
          if ((this.cancelled) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else { if (newPlaylist != null)
            {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told before currentPlaylist is replaced and the broadcast is sent.
              AudioService.onPlaylistExpanded(newPlaylist);
              
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = newPlaylist;
              
              broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              
              this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The optional save runs after the EXPANDED broadcast and moves the status on to SAVED
            // or ERROR_SAVING with its own broadcast.
            if (saveAfter) {
              savePlaylist(newPlaylist, filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        String filename = intent.getStringExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME");
        
        // Saves whatever currentPlaylist holds; a null playlist or a null or empty name ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else {
        // A CANCEL reaching here was already acted on in onStartCommand; any other unknown action
        // is ignored.
        if ("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.action.CANCEL".equals(action))
        {
          return;
        }
      } }
  }
  
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist newPlaylist = null;
    // Kept in the field so onStartCommand and onDestroy can cancel it while the load runs.
    this.loader = new Playlist.PlaylistStore();
    if (this.loader != null) {
      try {
        // Read before loading, so time spent in load is not counted in the age.
        long dateNow = System.currentTimeMillis();
        this.loader.load(this, filename);
        // Returns with status still LOADING; onHandleIntent's cancel test then reports
        // CANCELLED_LOADING.
        if (this.loader.isCancelled())
        {
          return null; }
        if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        long savedAt = this.loader.timestamp;
        // With a max age of 86400000, a playlist saved 2 hours earlier has age 7200000 and is
        // FRESH; one saved 30 hours earlier has age 108000000 and is STALE; a timestamp after now
        // gives a negative age, STALE unless max age is 0 or less.
        long age = dateNow - savedAt;
        // A non-positive max age accepts a saved playlist of any age
        if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
        {
          newPlaylist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          
          // AudioService learns of the playlist before onHandleIntent broadcasts it.
          AudioService.onPlaylistLoaded(newPlaylist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return newPlaylist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // Only a successful save returns early; a rejected argument or an IOException falls through to
    // the ERROR_SAVING broadcast below.
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the load store in the field; onDestroy leaves it alone while the status is
      // SAVING.
      this.loader = new Playlist.PlaylistStore(playlist);
      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.broadcast.PLAYLIST_SAVED");
    
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME", filename);
    
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    // Persisted on every change so the static queries see the latest status; commit writes
    // synchronously before the next step.
    writeStatusPref("STATUS", status);
  }
  
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager", Context.MODE_PRIVATE);
    
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      // writeStatusPref stores the enum's name(), which valueOf maps back to the constant.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    
    return status;
  }
  
  private void writeStatusPref(String prefName, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager", Context.MODE_PRIVATE);
    
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(prefName, value.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.broadcast.ERROR");
    
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // STATUS lets receivers tell apart failures that share this action, such as
    // CANCELLED_EXPANDING and ERROR_EXPANDING.
    broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.STATUS", this.status.name());
    
    if (filename != null)
    {
      broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.FILENAME", filename);
    }
    
    if (playlistId != null)
    {
      broadcastIntent.putExtra("com.garderia.whistleringtone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  /**
   * These helpers read the persisted status, so they reflect the last status written even after
   * the service has stopped, and UNKNOWN before any write.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * The prefix is shared by the action and broadcast names, not by the extra keys.
   */
  public static String getActionPrefix() {
    return "com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.";
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel is handled here, before queued intents reach onHandleIntent
    if ((intent != null) && ("com.garderia.whistleringtone.Audioplayer_1581179395_c3ed0e0cda.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // This runs on the main thread while the worker may be mid-load or mid-expand; the flags set
      // here are what the worker checks after those steps.
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service runs onDestroy, and IntentService then handles no intents still
      // queued.
      stopSelf();
    }
    
    // The CANCEL intent is still queued; onHandleIntent simply returns on it.
    return super.onStartCommand(intent, flags, startId);
  }
}
