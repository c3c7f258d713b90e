// Stand-in for Realm's io.realm.internal.RealmObjectProxy (interim, minimal: only what
// computer_vision.geometry.Point needs to compile; the full io.realm stand-in replaces this file).
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
