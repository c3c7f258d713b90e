/*
 * Records user actions and hands them on for syncing. The static logAction overloads all end in
 * the String-JSON overload: a key/value pair becomes a one-entry HashMap, a Serializable payload
 * is turned into JSON by Gson, and null data stays null. That final overload does nothing without
 * a current user. Otherwise it builds an ActionLog stamped with the current UTC time and a new
 * sync token, passes it to the database helper's insertActionLog, and tells the SyncManager, when
 * one exists, that a new log is waiting. The seven-argument constructor rebuilds a stored log
 * without generating a date or token.
 */
package com.prirenia.doctorassistant.model;

import com.google.gson.Gson;
import com.prirenia.doctorassistant.db.sqlite.helpers.HealoSQLiteHelper;
import com.prirenia.doctorassistant.managers.SyncManager;
import com.prirenia.doctorassistant.utils.DateUtils;
import com.prirenia.doctorassistant.utils.Utils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class ActionLog
{
  private String event;
  private String objectType;
  private String objectId;
  private String dataJson;
  private String date;
  private String syncToken;
  private Long id;

  public static void logAction(HealoSQLiteHelper db, String event)
  {
    // A bare null resolves to the String overload, because String is more specific than
    // Serializable, so no Gson call is made.
    logAction(db, event, null, null, null);
  }

  public static void logAction(HealoSQLiteHelper db, String event, String objectType)
  {
    logAction(db, event, objectType, null, null);
  }

  public static void logAction(HealoSQLiteHelper db, String event, String objectType, String objectId)
  {
    logAction(db, event, objectType, objectId, null);
  }

  public static void logAction(HealoSQLiteHelper db, String event, String objectType, String objectId, Serializable dataKey, Serializable dataValue)
  {
    HashMap<Serializable, Serializable> data = new HashMap<Serializable, Serializable>();
    // The pair is wrapped in a map so Gson writes a one-field JSON object, e.g. key "a" and value
    // 1 give {"a":1}.
    data.put(dataKey, dataValue);
    logAction(db, event, objectType, objectId, data);
  }

  public static void logAction(HealoSQLiteHelper db, String event, String objectType, String objectId, Serializable data)
  {
    String dataJson = serializeData(data);
    logAction(db, event, objectType, objectId, dataJson);
  }

  public static void logAction(HealoSQLiteHelper db, String event, String objectType, String objectId, String dataJson)
  {
    // With no current user there is no ID for the sync token, so the action is dropped without
    // error.
    if (Utils.currentUser == null)
      return;

    ActionLog log = new ActionLog(Utils.currentUser.getID(), event, objectType, objectId, dataJson);

    db.insertActionLog(log);

    SyncManager syncManager = SyncManager.getInstance();
    if (syncManager != null)
      syncManager.notifyNewActionLog();
  }

  //-----------------------------------------------------

  public ActionLog(Long userID, String event, String objectType, String objectId, Serializable data)
  {
    this(userID, event, objectType, objectId, serializeData(data));
  }

  public ActionLog(Long userID, String event, String objectType, String objectId, String dataJson)
  {
    this.event = event;
    this.objectType = objectType;
    this.objectId = objectId;
    this.dataJson = dataJson;
    this.date = DateUtils.getTimeUTC();
    // The token's timestamp is parsed back from the date string just stored, so it follows that
    // string rather than a second clock read.
    this.syncToken = createSyncToken(userID, getDateDate());
  }

  /**
   * Rebuilds an existing log: the id, token and date are taken as given.
   */
  public ActionLog(Long id, String syncToken, String event, String objectType, String objectId, String dataJson, String date)
  {
    this.id = id;
    this.syncToken = syncToken;
    this.event = event;
    this.objectType = objectType;
    this.objectId = objectId;
    this.dataJson = dataJson;
    this.date = date;
  }

  protected static String createSyncToken(Long userID, Date date)
  {
    // The format is userID-epochMillis-randomUUID, e.g. 42-1000-<uuid>. The UUID keeps tokens
    // distinct even for two actions by one user in the same millisecond. A null userID throws
    // NullPointerException here.
    String syncToken = userID.toString() + "-" + Long.toString(date.getTime()) + "-" + UUID.randomUUID().toString();
    return syncToken;
  }

  protected static String serializeData(Serializable data)
  {
    // Null data returns null instead of Gson's text "null", so a missing payload stays absent.
    if (data != null)
    {
      Gson gson = new Gson();
      String json = gson.toJson(data);
      return json;
    }
    return null;
  }

  //-----------------------------------------------------

  public String getSyncToken()
  {
    return syncToken;
  }

  public Date getDateDate()
  {
    // Parses the stored string on each call; the result is not cached.
    return DateUtils.parseUtcStringToDate(date);
  }

  //-----------------------------------------------------

  public void setSyncToken(String syncToken)
  {
    this.syncToken = syncToken;
  }

  public String getEvent()
  {
    return event;
  }

  public void setEvent(String event)
  {
    this.event = event;
  }

  public String getObjectType()
  {
    return objectType;
  }

  public void setObjectType(String objectType)
  {
    this.objectType = objectType;
  }

  public String getObjectId()
  {
    return objectId;
  }

  public void setObjectId(String objectId)
  {
    this.objectId = objectId;
  }

  public String getDataJson()
  {
    return dataJson;
  }

  /**
   * Stores the JSON string as given; nothing is serialized here.
   */
  public void setData(String dataJson)
  {
    this.dataJson = dataJson;
  }

  public String getDate()
  {
    return date;
  }

  public void setDate(String date)
  {
    this.date = date;
  }

  public Long getId()
  {
    return id;
  }

  public void setId(Long id)
  {
    this.id = id;
  }

}
