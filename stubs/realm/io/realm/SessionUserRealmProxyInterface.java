// Stand-in for the io.realm.SessionUserRealmProxyInterface that Realm's annotation processor generates.
// The stand-in store reads and writes the model's fields directly; these accessors are the
// model's own.
package io.realm;

import com.prirenia.doctorassistant.model.Preferences;

/**
 * Declares a getter and a setter for each stored field of the session user model, typed as the
 * model's fields are.
 */
public interface SessionUserRealmProxyInterface {

    int realmGet$ID();

    String realmGet$alertTime();

    String realmGet$arrListQuestionIds();

    String realmGet$caseCloseForm();

    String realmGet$caseCreateForm();

    boolean realmGet$debugDataDump();

    String realmGet$email();

    String realmGet$firstName();

    String realmGet$lastName();

    boolean realmGet$offlineSessionRestore();

    String realmGet$patientCreateForm();

    String realmGet$role();

    String realmGet$sex();

    Preferences realmGet$userPreferences();

    void realmSet$ID(int value);

    void realmSet$alertTime(String value);

    void realmSet$arrListQuestionIds(String value);

    void realmSet$caseCloseForm(String value);

    void realmSet$caseCreateForm(String value);

    void realmSet$debugDataDump(boolean value);

    void realmSet$email(String value);

    void realmSet$firstName(String value);

    void realmSet$lastName(String value);

    void realmSet$offlineSessionRestore(boolean value);

    void realmSet$patientCreateForm(String value);

    void realmSet$role(String value);

    void realmSet$sex(String value);

    void realmSet$userPreferences(Preferences value);
}
