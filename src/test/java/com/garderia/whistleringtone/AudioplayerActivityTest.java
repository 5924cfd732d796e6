/*
 * Tests of the player activity under Robolectric, with Host doing Android's part and a TrackServer
 * answering on the port of the first track's URL. Each test launches an activity through the host
 * and reaches the grid as the first child of the content view. It then clicks or long-presses grid
 * children and lets host.idle or host.idleUntil run the services, background tasks and main looper
 * before asserting. JUnit builds a new instance for each test, so every test gets its own host and
 * server, and tearDown closes the server.
 */
package com.garderia.whistleringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
  final Host host = new Host();
  final String[] files = host.app.getResources().getStringArray(R.array.track_files);
  final List<String> titles = List.of(host.app.getResources().getStringArray(R.array.track_titles));
  /**
   * Binds to the port of files[0], which is why the constructor declares IOException; if the port
   * is still taken, construction fails before the test runs.
   */
  final TrackServer trackServer = new TrackServer(files[0]);
  
  public AudioplayerActivityTest() throws IOException
  {
  }
  
  @After
  public void tearDown()
  {
    // Releasing before stopping frees any handler still held on slow.mp3, so the next test can
    // bind the same port.
    trackServer.close();
  }
  
  static RecyclerView grid(AudioplayerActivity activity)
  {
    // Relies on the grid being the content view's first child; another layout would fail the cast
    // here.
    return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }
  
  /** Long-presses the track and waits for dialog 2. */
  String[] showInfo(AudioplayerActivity activity, int track) throws InterruptedException
  {
    grid(activity).getChildAt(track).performLongClick();
    // The track info is fetched on threads the app runs itself, so this polls the flag instead of
    // waiting for idle.
    host.idleUntil(() -> activity.infoDialogShown);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // Index 0 holds the dialog title and index 1 its message.
    return new String[] { shadowOf(dialog).getTitle().toString(), shadowOf(dialog).getMessage().toString() };
  }
  
  @Test
  public void firstStartExpandsThePlaylistAndTheNextLoadsIt()
  {
    AudioplayerActivity activity = host.launch(AudioplayerActivity.class);
    assertEquals(titles, Host.texts(grid(activity)));
    // No playlist file exists on first start, so the playlist is expanded from the resource arrays
    // and saved.
    assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(activity));
    
    // Restart clears static state but keeps files, so the second launch reads the saved file and
    // reports FRESH.
    host.restart();
    activity = host.launch(AudioplayerActivity.class);
    assertEquals(titles, Host.texts(grid(activity)));
    assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(activity));
  }
  
  @Test
  public void gridHasTwoColumns()
  {
    assertEquals(2, ((GridLayoutManager) grid(host.launch(AudioplayerActivity.class)).getLayoutManager()).getSpanCount());
  }
  
  @Test
  @Config(qualifiers = "w1280dp-h800dp-land")
  public void gridHasMoreColumnsOnATablet()
  {
    RecyclerView grid = grid(host.launch(AudioplayerActivity.class));
    assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    
    // Detaching and reattaching the grid checks that the span count chosen for the wide screen
    // survives a re-attach.
    ViewGroup content = (ViewGroup) grid.getParent();
    content.removeView(grid);
    content.addView(grid);
    assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
  }
  
  @Test
  public void tapDownloadsAndPlaysATrackThenPlaysItFromTheCache()
  {
    AudioplayerActivity activity = host.launch(AudioplayerActivity.class);
    // The first tap downloads the track and the second plays it from the cache; both must end in
    // the same state.
    for (int tap = 0; tap < 2; tap++) {
      grid(activity).getChildAt(0).performClick();
      host.idle();
      AudioService service = (AudioService) host.services.get(AudioService.class.getName());
      // The player's source is the cached file path, not the track URL.
      assertEquals(DataSource.toDataSource(activity.cacheApi.getFilePath(files[0])), shadowOf(service.player).getDataSource());
      assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
      
      // The host's media player plays every file for one second, so two seconds let playback end
      // and the service stop itself; host.idle then destroys it and removes it from the map.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      host.idle();
      assertFalse(host.services.containsKey(AudioService.class.getName()));
    }
    assertTrue(activity.cacheApi.isDownloaded(files[0]));
  }
  
  @Test
  public void longPressShowsTheTagsOfAnMp3TrackAndTheDescriptionOfAnother() throws Exception
  {
    AudioplayerActivity activity = host.launch(AudioplayerActivity.class);
    String[] mp3 = showInfo(activity, 0);
    assertEquals("Referee Whistle", mp3[0]);
    assertEquals("Artist: Whistle Ringtones\nAlbum: Sports Whistles\nYear: 2026\nDescription: A sharp referee's whistle", mp3[1]);
    assertNull(shadowOf(activity).getDialogById(3));
    
    // Clears the flag so the next idleUntil waits for the new dialog instead of returning at once.
    activity.infoDialogShown = false;
    // Track 3 is a WAV entry, and its message holds only the description.
    String[] wav = showInfo(activity, 3);
    assertEquals("Train Whistle", wav[0]);
    assertEquals("Description: A two-tone train whistle", wav[1]);
  }
  
  @Test
  public void aFailedRequestShowsItsErrorThenTimesOut() throws Exception
  {
    AudioplayerActivity activity = host.launch(AudioplayerActivity.class);
    // The changed name matches no file in stubs/audio, so the server answers 404.
    String missing = files[0].replace("whistle1", "missing");
    activity.showTrackInfo(new AudioItem(missing, "Missing", "", "audio/mpeg"));
    host.idleUntil(() -> activity.errorMessage != null);
    // One progress update period lets the progress dialog show the request's error text.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.PROGRESS_UPDATE_MILLIS));
    assertEquals("HTTP 404 Not Found", shadowOf(activity.progressDialog).getMessage().toString());
    
    // Once the info timeout passes, only a toast is shown, with no dialog 3, and the flag stays
    // false.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.TRACK_INFO_TIMEOUT_MILLIS));
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(activity).getDialogById(3));
    assertFalse(activity.infoDialogShown);
  }
  
  @Test
  public void theOtherScreenNamesShowThePlaylistAndTheirOwnInfo() throws Exception
  {
    AudioplayerActivity activity = host.launch(Audioplayer_1581179311_f150ac7692.class);
    assertEquals(titles, Host.texts(grid(activity)));
    // This screen's message ends with the track URL as "File:" instead of a description.
    assertEquals("Artist: Whistle Ringtones\nAlbum: Sports Whistles\nYear: 2026\nFile: " + files[0], showInfo(activity, 0)[1]);
    activity.infoDialogShown = false;
    assertEquals("File: " + files[3], showInfo(activity, 3)[1]);
    
    // Restart so the second screen class starts as in a new process.
    host.restart();
    activity = host.launch(Audioplayer_1581179395_c3ed0e0cda.class);
    assertEquals(titles, Host.texts(grid(activity)));
    assertEquals("Artist: Whistle Ringtones\nAlbum: Sports Whistles\nGenre: Sound Clip\nFile: " + files[0], showInfo(activity, 0)[1]);
  }
}
