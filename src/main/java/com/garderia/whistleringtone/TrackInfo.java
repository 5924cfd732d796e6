/*
 * Reads the 128-byte ID3v1 tag that ends an MP3 file: it checks the TAG marker, cuts each
 * fixed-width text field at its first zero byte and maps the last byte to a genre name. The title
 * and comment fields are skipped.
 */
package com.garderia.whistleringtone;

import java.nio.charset.Charset;

/**
 * A track's artist, album, year and genre, read from the ID3v1 tag at the end of an MP3 file.
 */
public class TrackInfo
{
  /**
   * Genre names indexed by the tag's genre byte; there are 80 of them, indexes 0 to 79.
   */
  private static final String[] GENRES = {
    "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
    "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
    "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk",
    "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
    "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop", "Instrumental Rock", "Ethnic", "Gothic",
    "Darkwave", "Techno-Industrial", "Electronic", "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta",
    "Top 40", "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychadelic", "Rave", "Showtunes",
    "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock"
  };
  
  public String artist;
  public String album;
  public String year;
  public String genre;
  
  /**
   * @return the tag's fields, or null when the data ends with no ID3v1 tag.
   */
  public static TrackInfo fromId3v1(byte[] data)
  {
    int tag = data.length - 128;
    // The tag is the last 128 bytes, so data shorter than 128 bytes, or whose last 128 bytes don't
    // start with TAG, has none.
    if (tag < 0 || data[tag] != 'T' || data[tag + 1] != 'A' || data[tag + 2] != 'G') {
      return null;
    }
    TrackInfo info = new TrackInfo();
    // Offsets follow the ID3v1 layout: artist at 33 and album at 63, 30 bytes each, then a 4-byte
    // year at 93.
    info.artist = text(data, tag + 33, 30);
    info.album = text(data, tag + 63, 30);
    info.year = text(data, tag + 93, 4);
    // Masking turns the signed byte into 0 to 255; 0xFF reads as 255, which is past the table, so
    // the genre is empty.
    int genre = data[tag + 127] & 0xFF;
    info.genre = genre < GENRES.length ? GENRES[genre] : "";
    return info;
  }
  
  /**
   * A field runs to its first zero byte or its full length, is decoded as ISO-8859-1 and trimmed,
   * so "Band" plus a space and zeros gives "Band".
   */
  private static String text(byte[] data, int offset, int length)
  {
    int end = offset;
    while (end < offset + length && data[end] != 0) {
      end++;
    }
    return new String(data, offset, end - offset, Charset.forName("ISO-8859-1")).trim();
  }
}
