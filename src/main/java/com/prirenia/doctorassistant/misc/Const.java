/*
 * Holds shared constants: an HTTP disk cache directory name and size, and a downloader user-agent
 * string.
 */
package com.prirenia.doctorassistant.misc;

public class Const
{
  public static final String HTTP_DISK_CACHE_DIR_NAME = "http_disk_cache";
  public static final int HTTP_DISK_CACHE_SIZE = 5242880;          //5MB in bytes
  public static final String USER_AGENT_DOWNLOADER = "Parable-Android-Downloader";
}
