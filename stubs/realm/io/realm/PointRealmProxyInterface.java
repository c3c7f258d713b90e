// Stand-in for Realm's generated io.realm.PointRealmProxyInterface (interim: the accessors
// computer_vision.geometry.Point overrides; the full io.realm stand-in replaces this file).
package io.realm;

public interface PointRealmProxyInterface {
    int realmGet$x();
    int realmGet$y();
    void realmSet$x(int x);
    void realmSet$y(int y);
}
