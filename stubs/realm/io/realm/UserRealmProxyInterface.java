// Stand-in for the io.realm.UserRealmProxyInterface that Realm's annotation processor generates.
// The stand-in store reads and writes the model's fields directly; these accessors are the
// model's own.
package io.realm;

import java.util.Date;

public interface UserRealmProxyInterface {

    long realmGet$ID();

    String realmGet$alertTime();

    String realmGet$authToken();

    String realmGet$email();

    String realmGet$encryptionKey();

    String realmGet$firstName();

    String realmGet$lastName();

    String realmGet$role();

    Date realmGet$sessionExpiresAt();

    String realmGet$sex();

    void realmSet$ID(long value);

    void realmSet$alertTime(String value);

    void realmSet$authToken(String value);

    void realmSet$email(String value);

    void realmSet$encryptionKey(String value);

    void realmSet$firstName(String value);

    void realmSet$lastName(String value);

    void realmSet$role(String value);

    void realmSet$sessionExpiresAt(Date value);

    void realmSet$sex(String value);
}
