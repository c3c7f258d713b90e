// Stand-in for the io.realm.PointRealmProxyInterface that Realm's annotation processor generates.
// The stand-in store reads and writes the model's fields directly; these accessors are the
// model's own.
package io.realm;

public interface PointRealmProxyInterface {

    int realmGet$x();

    int realmGet$y();

    void realmSet$x(int value);

    void realmSet$y(int value);
}
