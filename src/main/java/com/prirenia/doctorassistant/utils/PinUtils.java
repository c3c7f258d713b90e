/*
 * Manages one offline PIN per user. A PIN is run through PBKDF2 with a fresh random salt, and the
 * derived bytes plus the salt are kept as an OfflineRestoreModel in a JSON list in private
 * SharedPreferences, keyed by user id. enterPin re-derives from the entered PIN and the stored
 * salt, then compares bytes. Each public PIN operation takes the user from Utils.currentUser
 * first, falls back to the Realm session user, and does nothing when neither exists.
 */
package com.prirenia.doctorassistant.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prirenia.doctorassistant.db.realm.RealmUtils;
import com.prirenia.doctorassistant.dialogs.DialogEnterPin;
import com.prirenia.doctorassistant.dialogs.DialogSetPin;
import com.prirenia.doctorassistant.interfaces.EnterPinCallback;
import com.prirenia.doctorassistant.model.OfflineRestoreModel;
import com.prirenia.doctorassistant.model.SessionUser;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.lang3.StringUtils;

public class PinUtils {
    /**
     * Preferences file and key holding the JSON list of every user's PIN record.
     */
    private static final String SHARED_PREFERENCES_NAME = "current_offline_session";
    private static final String KEY_OFFLINE_RESTORE_MODELS = "offline_restore_models";

    private static final int PIN_MIN_LENGTH = 4;
    private static final int PIN_MAX_LENGTH = 16;

    /**
     * Prefers the loaded Utils.preferences. Without them it reads the stored session user's
     * preferences, and with neither it reports the feature as off.
     */
    public static boolean isOfflinePinRestoreEnabled() {
        if (Utils.preferences != null) {
            return Utils.preferences.isOfflinePinRestoreEnabled();
        }
        SessionUser sessionUser = RealmUtils.getSessionUser();
        if (sessionUser != null) {
            return sessionUser.getUserPreferences().isOfflinePinRestoreEnabled();
        }
        return false;
    }

    public static boolean needToShowPinChangeInSettings() {
        return isOfflinePinRestoreEnabled();
    }

    /**
     * True only when the feature is on and the current user has no stored PIN record yet.
     */
    public static boolean needToOfferPin(Context context) {
        return isOfflinePinRestoreEnabled() && !isPinSetForUser(context);
    }

    /**
     * Each call makes a new salt, so setting the same PIN twice stores different bytes. An
     * existing record for the user is updated rather than duplicated.
     */
    public static void setPin(Context context, String pin) {
        if (Utils.currentUser != null) {
            byte[] salt = generateSalt();
            byte[] encryptedEncryptionKey = encryptEncryptionKey(pin, salt);
            setOfflineRestoreModel(context, Utils.currentUser.getID(), encryptedEncryptionKey, salt);
        } else {
            SessionUser user = RealmUtils.getSessionUser();
            if (user != null) {
                byte[] salt = generateSalt();
                byte[] encryptedEncryptionKey = encryptEncryptionKey(pin, salt);
                setOfflineRestoreModel(context, user.getID(), encryptedEncryptionKey, salt);
            }
        }
    }

    public static boolean isPinSetForUser(Context context) {
        boolean isSet = false;
        if (Utils.currentUser != null) {
            isSet = getOfflineRestoreModel(context, Utils.currentUser.getID()) != null;
        } else {
            SessionUser user = RealmUtils.getSessionUser();
            if (user != null) {
                isSet = getOfflineRestoreModel(context, user.getID()) != null;
            }
        }
        return isSet;
    }

    /**
     * Removes only this user's record by rewriting the list without it, so other users' PINs stay.
     */
    public static void clearPin(Context context) {
        if (Utils.currentUser != null) {
            clearOfflineRestoreModel(context, Utils.currentUser.getID());
        } else {
            SessionUser user = RealmUtils.getSessionUser();
            if (user != null) {
                clearOfflineRestoreModel(context, RealmUtils.getSessionUser().getID());
            }
        }
    }

    /**
     * False when no user can be found, when the user has no stored PIN, or when the derived bytes
     * differ.
     */
    public static boolean enterPin(Context context, String pin) {
        boolean success = false;
        if (Utils.currentUser != null) {
            success = checkPin(context, Utils.currentUser.getID(), pin);
        } else {
            SessionUser user = RealmUtils.getSessionUser();
            if (user != null) {
                success = checkPin(context, user.getID(), pin);
            }
        }
        return success;
    }

    /**
     * Accepts 4 to 16 characters that StringUtils.isNumeric accepts. Examples: "1234" and
     * "0000123456789012" pass, "123" is too short, and "12a4" is not numeric.
     */
    public static boolean validPin(String pinStr) {
        if (pinStr == null) {
            return false;
        }
        if (pinStr.isEmpty() || pinStr.length() < PIN_MIN_LENGTH || pinStr.length() > PIN_MAX_LENGTH) {
            return false;
        }
        if (!StringUtils.isNumeric(pinStr)) {
            return false;
        }
        return true;
    }

    public static void showSetPinDialog(Context context) {
        DialogSetPin dialog = new DialogSetPin(context);
        dialog.show();
    }

    public static void showEnterPinDialog(Context context, EnterPinCallback callback) {
        DialogEnterPin dialog = new DialogEnterPin(context, callback);
        dialog.show();
    }

    private static byte[] encryptEncryptionKey(String pin, byte[] salt) {
        return getEncryptedValue(pin, salt);
    }

    /**
     * The stored salt is reused so the same PIN reproduces the same 20-byte value; Arrays.equals
     * then compares the lengths and every byte.
     */
    private static boolean checkPin(Context context, long userId, String pin) {
        OfflineRestoreModel offlineRestoreModel = getOfflineRestoreModel(context, userId);
        if (offlineRestoreModel != null) {
            byte[] encryptedEncryptionKey = offlineRestoreModel.getEncryptedValue();
            byte[] compare = encryptEncryptionKey(pin, offlineRestoreModel.getSalt());
            return Arrays.equals(encryptedEncryptionKey, compare);
        }
        return false;
    }

    /**
     * PBKDF2 with HMAC-SHA1, 20000 iterations and a 160-bit output, so the result is 20 bytes. If
     * the algorithm is missing or the key spec is bad, the trace is printed and null is returned.
     */
    private static byte[] getEncryptedValue(String pin, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 20000, 160);
            SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            SecretKey value = skf.generateSecret(spec);
            return value.getEncoded();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 8 random bytes from a SHA1PRNG SecureRandom, or null if that algorithm is
     * unavailable.
     */
    private static byte[] generateSalt() {
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] salt = new byte[8];
            random.nextBytes(salt);
            return salt;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SharedPreferences getSharedPreferences(final Context mContext) {
        return mContext.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * With nothing stored, the empty default string makes Gson return null rather than an empty
     * list, which is why every caller checks for null.
     */
    private static List<OfflineRestoreModel> getOfflineRestoreModels(Context context) {
        String models = getSharedPreferences(context).getString(KEY_OFFLINE_RESTORE_MODELS, "");
        Gson gson = new Gson();
        return gson.fromJson(models, new TypeToken<List<OfflineRestoreModel>>() {
        }.getType());
    }

    private static void saveOfflineRestoreModels(Context context, List<OfflineRestoreModel> offlineRestoreModels) {
        getSharedPreferences(context).edit()
                .putString(KEY_OFFLINE_RESTORE_MODELS, new Gson().toJson(offlineRestoreModels))
                .apply();
    }

    /**
     * User ids are stored as strings, so the long id is converted before comparing; the first
     * match wins.
     */
    private static OfflineRestoreModel getOfflineRestoreModel(Context context, long userId) {
        OfflineRestoreModel offlineRestoreModel = null;
        List<OfflineRestoreModel> offlineRestoreModels = getOfflineRestoreModels(context);
        if (offlineRestoreModels != null) {
            for (OfflineRestoreModel model : offlineRestoreModels) {
                if (model.getUserId().equals(String.valueOf(userId))) {
                    offlineRestoreModel = model;
                    break;
                }
            }
        }
        return offlineRestoreModel;
    }

    /**
     * Rewrites the whole list. The last entry matching this user is updated in place, otherwise a
     * new entry is appended, and the list is saved with apply(), which writes asynchronously.
     */
    private static void setOfflineRestoreModel(Context context, long userId, byte[] encryptedValue, byte[] salt) {
        List<OfflineRestoreModel> offlineRestoreModels = getOfflineRestoreModels(context);
        OfflineRestoreModel offlineRestoreModel = null;
        if (offlineRestoreModels != null) {
            for (OfflineRestoreModel model : offlineRestoreModels) {
                if (model.getUserId().equals(String.valueOf(userId))) {
                    offlineRestoreModel = model;
                }
            }
        } else {
            offlineRestoreModels = new ArrayList<>();
        }
        if (offlineRestoreModel != null) {
            offlineRestoreModel.setEncryptedValue(encryptedValue);
            offlineRestoreModel.setSalt(salt);
            offlineRestoreModel.setUserId(String.valueOf(userId));
        } else {
            offlineRestoreModels.add(new OfflineRestoreModel(encryptedValue, salt, String.valueOf(userId)));
        }
        saveOfflineRestoreModels(context, offlineRestoreModels);
    }

    private static void clearOfflineRestoreModel(Context context, long userId) {
        List<OfflineRestoreModel> offlineRestoreModels = getOfflineRestoreModels(context);
        List<OfflineRestoreModel> newOfflineRestoreModels = new ArrayList<>();
        if (offlineRestoreModels != null) {
            for (OfflineRestoreModel model : offlineRestoreModels) {
                if (!model.getUserId().equals(String.valueOf(userId))) {
                    newOfflineRestoreModels.add(model);
                }
            }
        }
        saveOfflineRestoreModels(context, newOfflineRestoreModels);
    }
}
