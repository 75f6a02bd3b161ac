package jalrelia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Defaults Settings class for the Java Traffic Cam client application. Handles
 * persistence to the record store, both when storing and retrieving
 * information.
 * 
 */
public class Settings {

  /** Key for continuous refresh flag. */
  public static final String AUTO_RELOAD = "auto_reload";

  /** Key for travel mode flag. */
  public static final String TRAVEL_MODE = "travel_mode";

  /** Key for registered flag. */
  public static final String REGISTERED = "registered";

  /** Key for license key. */
  public static final String LICENSE_KEY = "licensekey";

  /** Key for Access point name. */
  public static final String APN = "apn";

  /** Key for phone number. */
  public static final String MSISDN = "msisdn";

  /** Key for splash image. */
  public static final String SPLASH_IMAGE = "splash_image";

  /** Makes sure we have only one access to records. */
  private static final Object lock = new Object();

  /**
   * Loads all the application settings if they dont exist, as in the case where
   * this is the first time the client is run.
   */
  public static void loadSettings() {

    // Each setting lives in its own record store, named by its key, and holds a single record with
    // id 1.
    RecordStore rs = null;

    try {
      // The default "1" is written only into an empty store, so a value the user already saved is
      // kept.
      rs = RecordStore.openRecordStore(Settings.AUTO_RELOAD, true);

      byte[] data = "1".getBytes();
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception rse) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }
    }

    try {
      // Travel mode defaults to "0", again only when the store is empty.
      rs = RecordStore.openRecordStore(Settings.TRAVEL_MODE, true);

      byte[] data = "0".getBytes();
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      }
    } catch (Exception rse) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Gets the value of the named resource, or empty string if it does not exist.
   * 
   * @param name
   *            Name of resource.
   * @return String representation of value if exists, or empty string.
   */
  public static String getResource(String name) {
    RecordStore rs = null;
    String value = "";

    try {
      // With false, no store is created. A missing store throws, and "" is returned, never null.
      rs = RecordStore.openRecordStore(name, false);
      if (rs != null && rs.getNumRecords() > 0) {
        // RMS record ids start at 1. The bytes are decoded with the platform default encoding, the
        // same one getBytes uses in setResource.
        value = new String(rs.getRecord(1));
      }
    } catch (Exception e) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }
    }

    return value;
  }

  /**
   * Stores a value with a specific key in the record store.
   * 
   * @param key
   *            String key.
   * @param value
   *            String value.
   */
  public static void setResource(String key, String value) {

    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(key, true);

      byte[] data = value.getBytes();
      // The first write adds record 1. Later writes overwrite it, so the store never holds more
      // than one record.
      if (rs.getNumRecords() == 0) {
        rs.addRecord(data, 0, data.length);
      } else {
        rs.setRecord(1, data, 0, data.length);
      }
    } catch (Exception e) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }

    }
  }

  /**
   * Stores a boolean value with a specific key in the record store.
   * 
   * @param key
   *            String key.
   * @param value
   *            Boolean value, stored as "1" or "0".
   */
  public static void setResource(String key, boolean value) {
    Settings.setResource(key, value ? "1" : "0");
  }

  /**
   * Stores the value for the setting Splash Image.
   * 
   * @param imageData
   *            Image as byte array.
   */
  public static void setImage(byte[] imageData) {
    RecordStore rs = null;
    try {
      // Only setImage and getImage hold this lock. String resources are read and written without
      // it.
      synchronized (Settings.lock) {
        rs = RecordStore.openRecordStore(Settings.SPLASH_IMAGE, true);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // Record layout is a 4-byte big-endian length followed by the image bytes, e.g. a
        // 1000-byte image gives a 1004-byte record.
        dos.writeInt(imageData.length);
        dos.write(imageData);
        dos.flush();
        dos.close();

        if (rs.getNumRecords() == 0) {
          rs.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
        } else {
          rs.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }

    }
  }

  /**
   * Loads the splash image from the record store and returns it as an image.
   * 
   * @return Splash image.
   */
  public static Image getImage() {
    RecordStore rs = null;
    Image splashImage = null;

    try {
      synchronized (Settings.lock) {
        rs = RecordStore.openRecordStore(Settings.SPLASH_IMAGE, false);

        if (rs.getNumRecords() > 0) {
          ByteArrayInputStream bis = new ByteArrayInputStream(rs.getRecord(1));
          final DataInputStream dis = new DataInputStream(bis);
          // The length prefix sizes the buffer, so any bytes after the image are not read.
          final byte[] imageData = new byte[dis.readInt()];
          for (int i = 0; i < imageData.length; i++) {
            imageData[i] = dis.readByte();
          }
          // Data that cannot be decoded throws here, and null is returned. paint then draws no
          // logo.
          splashImage = Image.createImage(imageData, 0,
              imageData.length);
          dis.close();
          bis.close();
        }
      }
    } catch (Exception e) {
    } finally {
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (Exception e) {
      }
    }

    return splashImage;
  }

  /**
   * Checks to see that the resource named exists or not.
   * 
   * @param name
   *            Name of resource.
   * @return True if exist; false if it does not.
   */
  public static boolean resourceExists(String name) {
    // listRecordStores returns null when the suite has no stores, and the loop condition allows
    // for that.
    String[] recordStores = RecordStore.listRecordStores();
    for (int j = 0; recordStores != null && j < recordStores.length; j++) {
      if (recordStores[j].equals(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets the actual boolean value of the resource. This is because all values
   * are stored as strings in the record stores.
   * 
   * @param value
   *            Value to check.
   * @return True if the string was 1, false if anything else.
   */
  public static boolean getBooleanValue(String value) {
    // Anything but exactly "1", including "" from a missing store, reads as false.
    if (value != null && value.equals("1")) {
      return true;
    }

    return false;
  }
}
