// Stand-in for io.realm.internal.RealmObjectProxy (Realm Java), written for this project.
// The stand-in makes no proxy subclasses, so no model object is ever an instance of this.
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
