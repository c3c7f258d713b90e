// Stand-in for Realm's io.realm.RealmObject (interim, minimal: only what computer_vision.geometry.Point
// needs to compile; the full io.realm stand-in replaces this file).
package io.realm;

public abstract class RealmObject {
}
