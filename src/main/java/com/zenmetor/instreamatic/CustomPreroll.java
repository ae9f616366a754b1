/*
 * Decides when a staged in-app campaign plays a custom preroll and asks for microphone permission,
 * keeping its progress in a JSON file, custompreroll.json, in the app's private files directory.
 * The first call with no file writes a record stamped with the launch time. Later calls measure
 * whole hours from the latest stamp to choose 0 (nothing), 1 (play the preroll) or 2 (request
 * permission). RecordCustomPrerollPlayback and RecordPermissionRequest fill in the next stamp, and
 * that is what moves the campaign to its next stage. Separate getters read the on/off flag and
 * site IDs from the shared settings file and fall back to false or 0 on any error.
 */
package com.zenmetor.instreamatic;

import android.content.Context;
import android.text.TextUtils;

import com.zenmetor.utils.Output;
import com.zenmetor.utils.SettingsFileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class CustomPreroll {
  private static final String TAG = "SURFER: " + CustomPreroll.class.getSimpleName();
  private static final String SETTINGS_FILENAME = "custompreroll.json";
  public static Integer CustomPrerollSiteID = 1216;

  /**
   * The writer and the parser share this pattern; it has second precision and no zone, so stamps
   * are read and written in the device's default time zone.
   */
  private static final String CUSTOM_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";


  /**
   * The stages are checked in order and the first that applies returns: complete, first play
   * pending, second play pending, then permission. A stage only advances once
   * RecordCustomPrerollPlayback or RecordPermissionRequest stores its stamp, so until then the
   * same answer keeps coming back.
   */
  public static int GetCustomPrerollAction(Context c) {

    Boolean campaignComplete = false;
    int action = 0; //0: do nothing, 1: play custom preroll, 2: request permission
    String InitialAppLaunch = "";
    String CustomPrerollPlay1 = "";
    String CustomPrerollPlay2 = "";
    String PermissionRequested = "";


    // check if record exists. If not, then assume first app launch
    if (CustomPrerollRecordExists(c))
    {
      Output.OutputToConsole(TAG, "GetCustomPrerollAction [01A]: CustomPrerollRecord EXISTS", 0, null);

      JSONObject customPrerollRecord = LoadCustomPrerollRecord(c);

      // If LoadCustomPrerollRecord returned null, this getString throws and the flag stays false.
      // Every field then stays empty, and stage 2 parses an empty launch stamp as 0 hours, so the
      // result is 0.
      try {
        // Boolean.valueOf is true only for "true", ignoring case. Android's getString turns the
        // stored JSON boolean into that text.
        campaignComplete = Boolean.valueOf(customPrerollRecord.getString("CampaignComplete"));
      } catch (Exception e) {
        Output.OutputToConsole(TAG, "GetCustomPrerollAction ERROR 02: " + e.getMessage(), 2, e);
      }

      // 1: Is campaign complete?
      if (campaignComplete)
      {
        Output.OutputToConsole(TAG, "CustomPreroll campaign complete!", 0, null);

        // campaign already complete: nothing more to do
        action = 0;
        return action;
      }
      else
      {
        Output.OutputToConsole(TAG, "CustomPreroll campaign ongoing!", 0, null);
      }


      // get the date fields. DateFormat is yyyy-MM-dd HH:mm:ss
      try {
        InitialAppLaunch = customPrerollRecord.getString("InitialAppLaunch");
      } catch (Exception e) {
        Output.OutputToConsole(TAG, "GetCustomPrerollAction ERROR 03: " + e.getMessage(), 2, e);
      }

      try {
        // A missing key makes getString throw, which is logged here, and the local value keeps its
        // empty default.
        if (!TextUtils.isEmpty(customPrerollRecord.getString("CustomPrerollPlay1"))) {
          CustomPrerollPlay1 = customPrerollRecord.getString("CustomPrerollPlay1");
        }
      } catch (Exception e) {
        Output.OutputToConsole(TAG, "GetCustomPrerollAction ERROR 04: " + e.getMessage(), 2, e);
      }

      try {
        if (!TextUtils.isEmpty(customPrerollRecord.getString("CustomPrerollPlay2"))) {
          CustomPrerollPlay2 = customPrerollRecord.getString("CustomPrerollPlay2");
        }
      } catch (Exception e) {
        Output.OutputToConsole(TAG, "GetCustomPrerollAction ERROR 05: " + e.getMessage(), 2, e);
      }

      try {
        if (!TextUtils.isEmpty(customPrerollRecord.getString("PermissionRequested"))) {
          PermissionRequested = customPrerollRecord.getString("PermissionRequested");
        }
      } catch (Exception e) {
        Output.OutputToConsole(TAG, "GetCustomPrerollAction ERROR 06: " + e.getMessage(), 2, e);
      }

      Output.OutputToConsole(TAG, "InitialAppLaunch: " + InitialAppLaunch, 0, null);
      Output.OutputToConsole(TAG, "CustomPrerollPlay1: " + CustomPrerollPlay1, 0, null);
      Output.OutputToConsole(TAG, "CustomPrerollPlay2: " + CustomPrerollPlay2, 0, null);
      Output.OutputToConsole(TAG, "PermissionRequested: " + PermissionRequested, 0, null);


      // 2: Are we at the point where we can play CustomPrerollPlay1?
      try {
        // Stage 2 is timed from the launch stamp. For example, a launch 25 hours ago gives 25 > 24
        // and returns 1, while 24h30m truncates to 24 and returns 0.
        if (TextUtils.isEmpty(CustomPrerollPlay1)) {

          Long hoursElapsedCustomPrerollPlay1 = ReturnHoursElapsed(InitialAppLaunch);

          if (hoursElapsedCustomPrerollPlay1 > 24) {
            // we know that we're ready to play the preroll here
            Output.OutputToConsole(TAG, "Time to play CustomPrerollPlay1!", 0, null);
            action = 1;
          } else {
            //not ready to play here
            Output.OutputToConsole(TAG, "Not ready to play CustomPrerollPlay1!", 0, null);
            action = 0;
          }
          return action;

        }

      } catch (Exception e) {
        Output.OutputToConsole(TAG, "GetCustomPrerollAction ERROR 05: " + e.getMessage(), 2, e);
        return 0;
      }


      // 3: Are we at the point where we can play CustomPrerollPlay2?
      try {
        // Stage 3 is reached only when the first play is stamped, and is timed from that stamp: 97
        // hours gives 1, while 96 hours (four days) is still 0.
        if (TextUtils.isEmpty(CustomPrerollPlay2)) {

          Long hoursElapsedCustomPrerollPlay2 = ReturnHoursElapsed(CustomPrerollPlay1);

          if (hoursElapsedCustomPrerollPlay2 > 96) {
            // we know that we're ready to play the preroll2 here
            Output.OutputToConsole(TAG, "Time to play CustomPrerollPlay2!", 0, null);
            action = 1;
          } else {
            //not ready to play here
            Output.OutputToConsole(TAG, "Not ready to play CustomPrerollPlay2!", 0, null);
            action = 0;
          }

          return action;

        }

      } catch (Exception e) {
        Output.OutputToConsole(TAG, "GetCustomPrerollAction ERROR 05: " + e.getMessage(), 2, e);
        return 0;
      }


      // 4: Are we at the point where we can request the permission
      try {

        // Both plays are stamped here, so the count runs from the second play, and more than 96
        // hours gives 2. Once RecordPermissionRequest marks the campaign complete, the check at
        // stage 1 returns 0 before this point.
        Long hoursElapsedPermissionRequest = ReturnHoursElapsed(CustomPrerollPlay2);
        if (hoursElapsedPermissionRequest > 96) {
          // we know that we're ready to ask for microphone here
          Output.OutputToConsole(TAG, "Time to ask for mic permission!", 0, null);
          action = 2;
        } else {
          //not ready to play here
          Output.OutputToConsole(TAG, "Not ready to ask for mic permission!", 0, null);
          action = 0;
        }
        return action;

      } catch (Exception e) {
        Output.OutputToConsole(TAG, "GetCustomPrerollAction ERROR 05: " + e.getMessage(), 2, e);
        return 0;
      }


    } else {
      Output.OutputToConsole(TAG, "GetCustomPrerollAction [01B]: DOES NOT EXIST (possible first app launch)", 0, null);

      // this will either be a brand new install or potentially the custompreroll.json file was deleted

      // build the CustomPrerollRecord json
      JSONObject CustomPrerollRecord = CreateCustomPrerollRecord();

      // save CustomPrerollRecord to filesystem
      SaveCustomPrerollRecord(CustomPrerollRecord, c);
    }

    return action;

  }



  /**
   * Boolean.parseBoolean is true only for "true", ignoring case. A null, absent or other value
   * gives false, and so does any exception from the settings read.
   */
  public static Boolean IsServiceEnabled(Context c) {

    Boolean b_ServiceEnabled = false;

    // check for the settings file
    String s_ServiceEnabled = "";

    try
    {
      s_ServiceEnabled = SettingsFileHandler.GetSettingsKey(c, "instreamatic_enabled");
      b_ServiceEnabled = Boolean.parseBoolean(s_ServiceEnabled);
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "IsServiceEnabled ERROR: " + e.getMessage(), 2, e);
      return false;
    }


    return b_ServiceEnabled;
  }


  /**
   * Returns 0 when the key is missing, when the value is not a decimal integer, or when it lies
   * outside int range.
   */
  public static Integer GetSiteID(Context c) {

    Integer siteID = 0;

    // check for the settings file
    String SiteIDFromFile = "";


    try
    {
      SiteIDFromFile = SettingsFileHandler.GetSettingsKey(c, "instreamatic_siteid");
      siteID = Integer.parseInt(SiteIDFromFile);
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "GetSiteID ERROR: " + e.getMessage(), 2, e);
      return 0;
    }


    return siteID;
  }


  /**
   * Works the same way as GetSiteID but reads the training site ID key, with 0 for any missing or
   * unparsable value.
   */
  public static Integer GetTrainingSiteID(Context c) {
    Integer siteID = 0;

    // check for the settings file
    String SiteIDFromFile = "";


    try
    {
      SiteIDFromFile = SettingsFileHandler.GetSettingsKey(c, "instreamatic_training_siteid");
      siteID = Integer.parseInt(SiteIDFromFile);
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "GetSiteID ERROR: " + e.getMessage(), 2, e);
      return 0;
    }


    return siteID;
  }


  /**
   * Stamps the first empty play slot, CustomPrerollPlay1 before CustomPrerollPlay2. Once both are
   * set it does nothing. If the record cannot be loaded, the exception is logged and no file is
   * written.
   */
  public static void RecordCustomPrerollPlayback(Context c) {

    Output.OutputToConsole(TAG, "RecordCustomPrerollPlayback", 0, null);

    JSONObject CustomPrerollRecord = LoadCustomPrerollRecord(c);

    try
    {
      if (TextUtils.isEmpty(CustomPrerollRecord.getString("CustomPrerollPlay1")))
      {
        CustomPrerollRecord.put("CustomPrerollPlay1", GetCurrentFormattedDate());
        // write the file
        SaveCustomPrerollRecord(CustomPrerollRecord, c);
      }
      else
      {
        if (TextUtils.isEmpty(CustomPrerollRecord.getString("CustomPrerollPlay2")))
        {
          CustomPrerollRecord.put("CustomPrerollPlay2", GetCurrentFormattedDate());
          // write the file
          SaveCustomPrerollRecord(CustomPrerollRecord, c);
        }
      }
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "RecordCustomPrerollPlayback ERROR: " + e.getMessage(), 2, e);
    }
  }


  /**
   * Writes only once, when PermissionRequested is still empty. CampaignComplete is stored as a
   * JSON boolean, and GetCustomPrerollAction reads it back through getString.
   */
  public static void RecordPermissionRequest(Context c) {


    JSONObject CustomPrerollRecord = LoadCustomPrerollRecord(c);
    Boolean CampaignComplete = true;

    try
    {
      if (TextUtils.isEmpty(CustomPrerollRecord.getString("PermissionRequested")))
      {
        CustomPrerollRecord.put("PermissionRequested", GetCurrentFormattedDate());
        CustomPrerollRecord.put("CampaignComplete", CampaignComplete);      // set the campaign complete flag value
        // write the file
        SaveCustomPrerollRecord(CustomPrerollRecord, c);
      }
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "RecordPermissionRequest ERROR: " + e.getMessage(), 2, e);
    }
  }


  /**
   * getFileStreamPath resolves to the same private file that openFileInput and openFileOutput use
   * with this name.
   */
  private static boolean CustomPrerollRecordExists(Context c)
  {

    File file = c.getFileStreamPath(SETTINGS_FILENAME);

    if (file.exists())
    {
      return true;
    }

    return false;
  }


  /**
   * Returns null for a missing file, an empty file or text that is not valid JSON. Callers then
   * get a NullPointerException from getString, which their own try blocks catch.
   */
  private static JSONObject LoadCustomPrerollRecord(Context c)
  {

    FileInputStream fis = null;
    StringBuffer fileContent = new StringBuffer("");

    // open the settings file
    try
    {
      fis = c.openFileInput(SETTINGS_FILENAME);
      int ch;
      try
      {
        while((ch = fis.read()) != -1)
        {
          fileContent.append((char)ch);
        }

      } catch (IOException e) {
        Output.OutputToConsole(TAG, "GetSettingsKey ERROR 1: " + e.getMessage(), 2, e);
      } finally {
        try {
          fis.close();
        } catch (IOException e) {
          Output.OutputToConsole(TAG, "GetSettingsKey ERROR 4: " + e.getMessage(), 2, e);
        }
      }

    } catch (FileNotFoundException e) {
      Output.OutputToConsole(TAG, "GetSettingsKey ERROR 2: " + e.getMessage(), 2, e);
    }

    String jSonServiceSettings = new String(fileContent);

    if (!TextUtils.isEmpty(jSonServiceSettings))
    {
      try
      {
        JSONObject mainObject = new JSONObject(jSonServiceSettings);
        Output.OutputToConsole(TAG, mainObject.toString(), 0, null);

        return mainObject;
      }
      catch (Exception e)
      {
        Output.OutputToConsole(TAG, "GetSettingsKey ERROR 3: " + e.getMessage(), 2, e);
        return null;
      }
    }

    return null;

  }


  /**
   * MODE_PRIVATE replaces the whole file, and toString(4) indents by four spaces. If serialization
   * fails, the empty string is still written, leaving an empty file that LoadCustomPrerollRecord
   * reads as null.
   */
  private static void SaveCustomPrerollRecord(JSONObject CustomPrerollRecord, Context c)
  {

    String jSonSettingsString = "";

    try
    {
      jSonSettingsString = CustomPrerollRecord.toString(4);
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "SaveCustomPrerollRecord ERROR 1: " + e.getMessage(), 2, e);
    }

    // write the file
    FileOutputStream fos = null;
    try
    {
      fos = c.openFileOutput(SETTINGS_FILENAME, Context.MODE_PRIVATE);
      fos.write(jSonSettingsString.getBytes());

      Output.OutputToConsole(TAG, "CustomPrerollRecord file saved OK", 0, null);
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "SaveCustomPrerollRecord ERROR 2: " + e.getMessage(), 2, e);
    }
    finally
    {
      try
      {
        if (fos != null) {
          fos.close();
        }
      }
      catch (IOException e)
      {
        Output.OutputToConsole(TAG, "SaveCustomPrerollRecord ERROR 3: " + e.getMessage(), 2, e);
      }
    }

  }


  /**
   * Empty strings mark stages not yet reached, and GetCustomPrerollAction tests each with
   * TextUtils.isEmpty. Returns null if building the record throws.
   */
  private static JSONObject CreateCustomPrerollRecord()
  {

    JSONObject CustomPrerollRecord = null;

    try
    {
      CustomPrerollRecord = new JSONObject();

      CustomPrerollRecord.put("CampaignComplete", false);
      CustomPrerollRecord.put("InitialAppLaunch", GetCurrentFormattedDate());
      CustomPrerollRecord.put("CustomPrerollPlay1", "");
      CustomPrerollRecord.put("CustomPrerollPlay2", "");
      CustomPrerollRecord.put("PermissionRequested", "");

      Output.OutputToConsole(TAG, "CreateCustomPrerollRecord: " + CustomPrerollRecord.toString(), 0, null);
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "CreateCustomPrerollRecord ERROR: " + e.getMessage(), 2, e);
      return null;
    }

    return CustomPrerollRecord;
  }


  /**
   * Uses the default locale and time zone. A new SimpleDateFormat is made for each call, so no
   * instance is shared between threads.
   */
  private static String GetCurrentFormattedDate()
  {

    String formattedDate = "";

    Date currentDate = new Date();

    SimpleDateFormat sdf = new SimpleDateFormat(CUSTOM_DATE_FORMAT);

    formattedDate = sdf.format(currentDate);

    return formattedDate;
  }


  /**
   * Returns the File.delete result, which is false when the file is absent or cannot be removed.
   * After a deletion, the next GetCustomPrerollAction call creates a fresh record.
   */
  private static Boolean DeleteCustomPrerollRecord(Context c)
  {

    Boolean isDeleted = false;
    try
    {
      File customPrerollRecord = c.getFileStreamPath(SETTINGS_FILENAME);
      isDeleted = customPrerollRecord.delete();
      Output.OutputToConsole(TAG, "DeleteCustomPrerollRecord: " + String.valueOf(isDeleted), 0, null);
      return isDeleted;
    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "DeleteCustomPrerollRecord ERROR: " + e.getMessage(), 2, e);
      isDeleted = false;
    }
    return isDeleted;
  }


  /**
   * Returns the absolute gap in whole hours between now and the stamp, so a stamp in the future
   * also counts as elapsed time.
   */
  private static long ReturnHoursElapsed(String timeStamp)
  {

    SimpleDateFormat sdf;
    long hoursDifference = 0;
    Date todayT;
    Date thendT;

    try
    {

      sdf = new SimpleDateFormat(CUSTOM_DATE_FORMAT);

      // current time, truncated to the format's precision
      todayT = sdf.parse(sdf.format(new Date()));

      // An unparsable or empty stamp throws here and is caught below, so the method returns 0
      // hours.
      thendT = sdf.parse(timeStamp);

      // Calculate start time in milliseconds
      long startTime = thendT.getTime();

      // Calculate end time in milliseconds
      long endTime = todayT.getTime();

      // This method return difference on milliseconds than convert it to hours
      long difference = endTime - startTime;

      // We need convert Absolutevalue
      difference = Math.abs(difference);

      // convert truncates toward zero. For example, 89,999,000 ms (24h 59m 59s) becomes 24, which
      // does not pass the "> 24" test.
      hoursDifference = TimeUnit.HOURS.convert(difference, TimeUnit.MILLISECONDS);
      Output.OutputToConsole(TAG, "HOURS difference: " + hoursDifference, 0, null);

    }
    catch (Exception e)
    {
      Output.OutputToConsole(TAG, "ReturnMinutesElapsed ERROR: " + e.getMessage(), 2, e);
    }

    return hoursDifference;
  }


}
