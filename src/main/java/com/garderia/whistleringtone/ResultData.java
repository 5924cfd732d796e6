/*
 * Holds a fetched body and its Content-Type header, which can be null.
 */
package com.garderia.whistleringtone;

/**
 * What a DataRequest fetched.
 */
public class ResultData
{
  public final byte[] data;
  public final String contentType;
  
  public ResultData(byte[] data, String contentType)
  {
    this.data = data;
    this.contentType = contentType;
  }
}
