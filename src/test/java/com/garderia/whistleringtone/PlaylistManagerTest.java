/*
 * Tests of the playlist manager services, driven only by start intents and local broadcasts. Each
 * test starts a manager with a LOAD, EXPAND, SAVE or CANCEL action, then runs host.idle so the
 * queued intents are delivered. The broadcasts it sent are then checked, along with the manager's
 * static current playlist and the files written through Playlist.PlaylistStore. The receiver is
 * registered when the test instance is built, after the Host constructor has reset the broadcast
 * manager, so no broadcast of a test is missed.
 */
package com.garderia.whistleringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Prefix of every extra key; start and results append names such as FILENAME or STATUS to it.
   */
  static final String EXTRA = "com.garderia.whistleringtone.PlaylistManager.extra.";
  final Host host = new Host();
  final String prefix = AudioplayerPlaylistManager.getActionPrefix();
  final List<Intent> broadcasts = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
    prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
  
  /**
   * Only queues the intent; nothing runs until the next host.idle, so several starts issued in a
   * row are delivered together, in order.
   */
  Intent start(Class<? extends Service> manager, String action, String filename)
  {
    // Passes the resource array ids for files, titles, descriptions and track types, and asks the
    // manager to save right after expanding.
    Intent intent = new Intent(action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename)
      .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
      .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    host.app.startService(intent);
    return intent;
  }
  
  /** The broadcasts received since the last call, each as its last name part and status. */
  List<String> results()
  {
    host.idle();
    List<String> results = new ArrayList<>();
    for (Intent intent : broadcasts) {
      String action = intent.getAction();
      String status = intent.getStringExtra(EXTRA + "STATUS");
      // For example, an action ending in "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND
      // becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; a null status adds nothing.
      results.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
    }
    // Clearing makes each call report only the broadcasts sent since the previous one.
    broadcasts.clear();
    return results;
  }
  
  static List<String> titles(Playlist playlist)
  {
    List<String> titles = new ArrayList<>();
    for (AudioItem track : playlist.tracks) {
      titles.add(track.title);
    }
    return titles;
  }
  
  @Test
  public void loadsASavedPlaylist() throws Exception
  {
    Playlist saved = new Playlist("id", "Saved");
    saved.tracks.add(new AudioItem("http://localhost/a.mp3", "A", "first", "audio/mpeg"));
    // Writes the file directly through the store, so the manager's LOAD is the only thing under
    // test.
    new Playlist.PlaylistStore(saved).save(host.app, "saved");
    
    host.app.startService(AudioplayerPlaylistManager.createLoadIntent(host.app, "saved"));
    assertEquals(List.of("PLAYLIST_LOADED"), results());
    // A loaded file gives FRESH, while expanding and saving gives SAVED.
    assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(host.app));
    assertEquals("Saved", AudioplayerPlaylistManager.getCurrentPlaylist().title);
    assertEquals(List.of("A"), titles(AudioplayerPlaylistManager.getCurrentPlaylist()));
  }
  
  @Test
  public void reportsAMissingFileAndAnEmptyName()
  {
    start(AudioplayerPlaylistManager.class, prefix + "action.LOAD", "missing");
    start(AudioplayerPlaylistManager.class, prefix + "action.LOAD", "");
    // Both intents are delivered in one idle: a name with no file gives NOT_LOADED with NOT_FOUND,
    // and the empty name gives ERROR with ERROR_LOADING; the current playlist stays null in both
    // cases.
    assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), results());
    assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
  }
  
  @Test
  public void expandsFromTheResourceArraysAndSaves() throws Exception
  {
    // EXPAND fills the current playlist, so an empty one has to exist first.
    AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("id", "New"));
    start(AudioplayerPlaylistManager.class, prefix + "action.EXPAND", "expanded");
    assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), results());
    List<String> titles = List.of(host.app.getResources().getStringArray(R.array.track_titles));
    assertEquals(titles, titles(AudioplayerPlaylistManager.getCurrentPlaylist()));
    assertEquals("audio/wav", AudioplayerPlaylistManager.getCurrentPlaylist().tracks.get(3).trackType);
    // The manager hands the same playlist object to AudioService's static field, not a copy.
    assertSame(AudioplayerPlaylistManager.getCurrentPlaylist(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    
    Playlist.PlaylistStore store = new Playlist.PlaylistStore();
    store.load(host.app, "expanded");
    assertEquals(titles, titles(store.getPlaylist(host.app)));
  }
  
  @Test
  public void savesTheCurrentPlaylistOrReportsThatThereIsNone() throws Exception
  {
    start(AudioplayerPlaylistManager.class, prefix + "action.SAVE", "current");
    // With no current playlist, SAVE reports ERROR_SAVING and writes nothing.
    assertEquals(List.of("ERROR ERROR_SAVING"), results());
    
    AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("id", "Current"));
    start(AudioplayerPlaylistManager.class, prefix + "action.SAVE", "current");
    assertEquals(List.of("PLAYLIST_SAVED"), results());
    Playlist.PlaylistStore store = new Playlist.PlaylistStore();
    store.load(host.app, "current");
    assertEquals("Current", store.getPlaylist(host.app).title);
    // The stored timestamp must lie within ten seconds of now.
    assertEquals(System.currentTimeMillis(), store.timestamp, 10000);
  }
  
  @Test
  public void cancelDuringALoadReportsCancelled() throws Exception
  {
    new Playlist.PlaylistStore(new Playlist("id", "Saved")).save(host.app, "saved");
    start(AudioplayerPlaylistManager.class, prefix + "action.LOAD", "saved");
    start(AudioplayerPlaylistManager.class, prefix + "action.CANCEL", "saved");
    // CANCEL is delivered before the load finishes, so exactly one broadcast arrives,
    // CANCELLED_LOADING, and no playlist is set.
    assertEquals(List.of("ERROR CANCELLED_LOADING"), results());
    assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());
  }
  
  /** LOAD finds nothing, EXPAND saves, and the next LOAD reads the saved tracks. */
  void loadExpandSave(Class<? extends Service> manager, String managerPrefix, Runnable setNewPlaylist, Supplier<Playlist> current)
  {
    // Each manager broadcasts under its own prefix, so it needs its own recorder.
    List<Intent> received = host.record(managerPrefix + "broadcast.PLAYLIST_LOADED", managerPrefix + "broadcast.PLAYLIST_NOT_LOADED",
      managerPrefix + "broadcast.PLAYLIST_EXPANDED", managerPrefix + "broadcast.PLAYLIST_SAVED", managerPrefix + "broadcast.ERROR");
    broadcasts.clear();
    // The class's simple name is the file name, so every manager starts from a file that does not
    // yet exist and LOAD reports NOT_LOADED.
    start(manager, managerPrefix + "action.LOAD", manager.getSimpleName());
    host.idle();
    setNewPlaylist.run();
    start(manager, managerPrefix + "action.EXPAND", manager.getSimpleName());
    host.idle();
    List<String> expanded = titles(current.get());
    assertSame(current.get(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
    // Replacing the expanded playlist with an empty one means the matching titles below can only
    // come from the saved file.
    setNewPlaylist.run();
    start(manager, managerPrefix + "action.LOAD", manager.getSimpleName());
    host.idle();
    List<String> actions = new ArrayList<>();
    for (Intent intent : received) {
      // Strips the manager's prefix so all three managers compare against the same action names.
      actions.add(intent.getAction().substring(managerPrefix.length()));
    }
    assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED", "broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED",
      "broadcast.PLAYLIST_LOADED"), actions);
    assertEquals(List.of(host.app.getResources().getStringArray(R.array.track_titles)), expanded);
    assertEquals(expanded, titles(current.get()));
  }
  
  @Test
  public void theOtherManagersLoadExpandAndSave()
  {
    // The managers name their accessors differently, such as setLoadedPlaylist and getPrefix, so
    // each one passes them as lambdas.
    loadExpandSave(Audioplayer_1581178411_5c771c8ff1_PlaylistManager.class, Audioplayer_1581178411_5c771c8ff1_PlaylistManager.getActionPrefix(),
      () -> Audioplayer_1581178411_5c771c8ff1_PlaylistManager.setCurrentPlaylist(new Playlist("id", "New")),
      Audioplayer_1581178411_5c771c8ff1_PlaylistManager::getCurrentPlaylist);
    loadExpandSave(Audioplayer_1581179311_f150ac7692_PlaylistManager.class, Audioplayer_1581179311_f150ac7692_PlaylistManager.getActionPrefix(),
      () -> Audioplayer_1581179311_f150ac7692_PlaylistManager.setLoadedPlaylist(new Playlist("id", "New")),
      Audioplayer_1581179311_f150ac7692_PlaylistManager::getLoadedPlaylist);
    loadExpandSave(Audioplayer_1581179516_37a394be47_PlaylistManager.class, Audioplayer_1581179516_37a394be47_PlaylistManager.getPrefix(),
      () -> Audioplayer_1581179516_37a394be47_PlaylistManager.setCurrentPlaylist(new Playlist("id", "New")),
      Audioplayer_1581179516_37a394be47_PlaylistManager::getCurrentPlaylist);
  }
}
