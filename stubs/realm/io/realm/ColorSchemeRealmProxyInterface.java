// Stand-in for the io.realm.ColorSchemeRealmProxyInterface that Realm's annotation processor generates.
// The stand-in store reads and writes the model's fields directly; these accessors are the
// model's own.
package io.realm;

public interface ColorSchemeRealmProxyInterface {

    int realmGet$backgroundColor();

    int realmGet$drawingColor();

    void realmSet$backgroundColor(int value);

    void realmSet$drawingColor(int value);
}
