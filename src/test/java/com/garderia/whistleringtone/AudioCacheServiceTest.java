/*
 * Runs AudioCacheService under Robolectric and checks, through its CacheApi and its start intents,
 * the broadcasts it sends, each item's status and the files on disk. JUnit builds a new instance
 * per test, so each test gets its own Host, TrackServer, recorder of six broadcast actions and a
 * cache bound with the file "cache" selected. results() idles the host and drains the recorder.
 * AudioCacheMap is also used directly for merging, saving and its size limit.
 */
package com.garderia.whistleringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
  static final String CACHE = "com.garderia.whistleringtone.AudioCache.";
  static final String EXTRA = "com.garderia.whistleringtone.extra.";
  final Host host = new Host();
  /**
   * The first entry of the track_files array; server is that URL up to and including its last
   * slash, so for a/b/c.mp3 it is a/b/ and names like page.html sit next to the track.
   */
  final String track = host.app.getResources().getStringArray(R.array.track_files)[0];
  final String server = track.substring(0, track.lastIndexOf('/') + 1);
  final TrackServer trackServer = new TrackServer(track);
  /**
   * Recording starts when the test is built, so broadcasts from bindCache are caught and then
   * cleared there.
   */
  final List<Intent> broadcasts = host.record(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE",
    CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED", CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED");
  /**
   * Declared after the recorder because field initialisers run in order, and bindCache drains the
   * recorder.
   */
  CacheApi cache = bindCache();
  
  /**
   * Exists only to declare IOException, which a field initialiser may throw; Java then requires
   * every constructor to declare it.
   */
  public AudioCacheServiceTest() throws IOException
  {
  }
  
  CacheApi bindCache()
  {
    // Selecting "cache" and draining results leaves no setup broadcast for the tests to see.
    CacheApi cache = (CacheApi) ((ServiceBinder<?>) host.bind(AudioCacheService.class)).getService();
    cache.selectFile("cache");
    results();
    return cache;
  }
  
  /** A device with no network. */
  @Implements(NetworkChecker.class)
  public static class ShadowNoNetwork
  {
    /**
     * Used in place of the real method only by tests that list this shadow and instrument the
     * package.
     */
    @Implementation
    public static boolean isAvailable()
    {
      return false;
    }
  }
  
  @After
  public void tearDown()
  {
    // Runs after every test, also one that failed.
    trackServer.close();
  }
  
  /** The broadcasts received since the last call, each as its last name part. */
  List<String> results()
  {
    // Idles first so pending work can send its broadcasts before the list is read.
    host.idle();
    List<String> results = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // An action ending ".broadcast.DOWNLOADED" becomes "DOWNLOADED".
      results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
    }
    broadcasts.clear();
    return results;
  }
  
  void startService(String action, String extra, String value)
  {
    // An explicit intent for the service with action "...AudioCache.action." plus the given name
    // and one extra, e.g. FROM_URI.
    host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value));
  }
  
  @Test
  public void downloadsATrackOnceThenFindsItInTheCache()
  {
    assertTrue(cache.download(track, false, false, null));
    // Straight after download returns, the item is QUEUED; broadcasts only show up once results()
    // idles the host.
    assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(track).status);
    // DOWNLOADED is followed by SAVED, with nothing else sent.
    assertEquals(List.of("DOWNLOADED", "SAVED"), results());
    assertTrue(cache.isDownloaded(track));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(track).status);
    // The cached file must have the same length as the stub whistle1.mp3.
    assertEquals(new File("stubs/audio/whistle1.mp3").length(), new File(cache.getFilePath(track)).length());
    assertTrue(cache.getFilePath(track).startsWith(cache.getCachePath()));
    
    // Once the download is over, the service must have left the foreground.
    assertTrue(shadowOf(host.services.get(AudioCacheService.class.getName())).isForegroundStopped());
    
    assertTrue(cache.download(track, false, false, null));
    // A second request for a cached URL sends only ALREADY_IN_CACHE and leaves the item READY, not
    // DOWNLOADED.
    assertEquals(List.of("ALREADY_IN_CACHE"), results());
    assertEquals(CacheItem.Status.READY, cache.getCacheItem(track).status);
    assertTrue(shadowOf(host.services.get(AudioCacheService.class.getName())).isForegroundStopped());
  }
  
  @Test
  public void refusesAnHtmlPageAndAMissingFile()
  {
    cache.download(server + "page.html", false, false, null);
    cache.download(server + "missing.mp3", false, false, null);
    // Each URL ends in ERROR, and one SAVED follows both.
    assertEquals(List.of("ERROR", "ERROR", "SAVED"), results());
    assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(server + "page.html").status);
    assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(server + "missing.mp3").status);
    assertFalse(cache.isDownloaded(server + "page.html"));
  }
  
  @Test
  public void cancelsARunningDownload() throws Exception
  {
    String slow = server + "slow.mp3";
    cache.download(slow, false, false, null);
    // The cancel is delivered before the track server is released; afterwards the item must be
    // CANCELLED, not downloaded, and its file gone.
    host.idleUntil(() -> cache.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING);
    cache.cancelDownload(slow);
    host.deliver();
    trackServer.release();
    results();
    assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
    assertFalse(cache.isDownloaded(slow));
    assertFalse(new File(cache.getFilePath(slow)).exists());
  }
  
  @Test
  public void deletesACachedFile()
  {
    cache.download(track, false, false, null);
    results();
    File file = new File(cache.getFilePath(track));
    assertTrue(cache.deleteCachedFile(track));
    // Deleting sends DELETED and removes both the file and the downloaded state.
    assertEquals(List.of("DELETED"), results());
    assertFalse(file.exists());
    assertFalse(cache.isDownloaded(track));
    
    cache.download(track, false, false, null);
    results();
    file = new File(cache.getFilePath(track));
    cache.deleteCachedFile(track);
    // Here the host restarts without draining broadcasts first; the file must still be gone.
    host.restart();
    assertFalse(file.exists());
  }
  
  @Test
  @Config(shadows = ShadowNoNetwork.class, instrumentedPackages = "com.garderia.whistleringtone")
  public void deletesACachedFileButDownloadsNothingWithNoNetwork() throws IOException
  {
    File file = File.createTempFile("track", ".mp3");
    // The item is marked downloaded and pointed at a temp file through the static map for "cache".
    cache.setItemFlag(track, true);
    AudioCacheService.getCacheMap("cache").setPath(track, file.getPath());
    assertTrue(cache.deleteCachedFile(track));
    assertEquals(List.of("DELETED"), results());
    assertFalse(file.exists());
    
    // With no network, download returns false and no foreground notification is posted, though
    // deleting still works.
    assertFalse(cache.download(track, false, false, null));
    assertNull(shadowOf(host.services.get(AudioCacheService.class.getName())).getLastForegroundNotification());
  }
  
  @Test
  public void downloadsAndDeletesThroughIntents()
  {
    // The same download and delete, driven by start intents instead of the bound API.
    startService("DOWNLOAD", "FROM_URI", track);
    assertEquals(List.of("DOWNLOADED", "SAVED"), results());
    File file = new File(cache.getFilePath(track));
    assertTrue(file.exists());
    startService("DELETE", "FROM_URI", track);
    assertEquals(List.of("DELETED"), results());
    assertFalse(file.exists());
  }
  
  @Test
  public void savesTheCacheAndLoadsItInAFreshService()
  {
    cache.download(track, false, false, null);
    results();
    startService("SAVE_CACHE", "FILENAME", "");
    assertEquals(List.of("SAVED"), results());
    
    // After a restart the service is bound again and loads "cache" by intent; selecting "cache"
    // must then show the track as downloaded.
    host.restart();
    cache = (CacheApi) ((ServiceBinder<?>) host.bind(AudioCacheService.class)).getService();
    startService("LOAD_CACHE", "FILENAME", "cache");
    host.idle();
    cache.selectFile("cache");
    assertTrue(cache.isDownloaded(track));
  }
  
  @Test
  public void selectsAnotherFileAndBack()
  {
    cache.download(track, false, false, null);
    results();
    // Another file hides the track; selecting "cache" again brings it back as downloaded.
    cache.selectFile("other");
    assertFalse(cache.hasItem(track));
    results();
    cache.selectFile("cache");
    assertTrue(cache.isDownloaded(track));
  }
  
  @Test
  public void theFirstSelectedFileKeepsWhatWasCachedBefore()
  {
    // In a freshly restarted service, a download made before any file is selected is kept when
    // "first" is selected.
    host.restart();
    cache = (CacheApi) ((ServiceBinder<?>) host.bind(AudioCacheService.class)).getService();
    cache.download(track, false, false, null);
    results();
    cache.selectFile("first");
    results();
    assertTrue(cache.isDownloaded(track));
  }
  
  @Test
  public void mergesAnotherCacheFileAndDeletesIt() throws IOException
  {
    // A second map saved under "merged" holds one flagged entry; loadAndMerge must add it, keep
    // the track, send LOADED and delete the "merged" file.
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setPath(server + "other.mp3", "/other.mp3");
    other.setFlag(server + "other.mp3", true);
    other.save(host.app, "merged");
    cache.download(track, false, false, null);
    results();
    
    cache.loadAndMerge("merged");
    assertEquals(List.of("LOADED"), results());
    assertTrue(cache.isDownloaded(server + "other.mp3"));
    assertTrue(cache.isDownloaded(track));
    assertFalse(host.app.getFileStreamPath("merged").exists());
  }
  
  @Test
  public void recordsADownloadInTheFileItWasRequestedFor() throws IOException
  {
    // The file switches to "other" while the download is still pending, yet its result must land
    // in "cache".
    cache.download(track, false, false, null);
    cache.selectFile("other");
    List<String> results = results();
    // The saver of "cache" and the loader of "other" run at once, so either may answer first.
    assertEquals(List.of("ERROR", "SAVED"), results.subList(0, 2).stream().sorted().toList());
    // The track's DOWNLOADED and SAVED come after those first two answers.
    assertEquals(List.of("DOWNLOADED", "SAVED"), results.subList(2, results.size()));
    assertFalse(cache.hasItem(track));
    // Loading "cache" into a separate map shows the track and its file on disk.
    AudioCacheMap saved = new AudioCacheMap(10, null);
    saved.load(host.app, "cache");
    assertTrue(saved.hasFile(track));
    assertTrue(new File(saved.getPath(track)).exists());
  }
  
  @Test
  public void dropsTheEldestItemPastItsSizeAndDeletesItsFile() throws IOException
  {
    List<String> deleted = new ArrayList<>();
    // Size 2 with a listener that records URL and result: each setter adds an item, so adding "c"
    // evicts "a", the eldest, whose file is deleted and reported as "a true".
    AudioCacheMap map = new AudioCacheMap(2, (url, file, result) -> deleted.add(url + " " + result));
    File file = File.createTempFile("track", ".mp3");
    map.setPath("a", file.getPath());
    map.setStatus("b", CacheItem.Status.QUEUED);
    map.setFlag("c", true);
    assertEquals(List.of("a true"), deleted);
    assertFalse(file.exists());
    assertFalse(map.contains("a"));
    assertTrue(map.contains("b") && map.contains("c"));
  }
}
