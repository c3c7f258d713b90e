// Stand-in for io.realm.RealmObject (Realm Java), written for this project.
// Model classes extend it; the stand-in store (ObjectStore) keeps the model objects themselves
// and records here which store holds an object and whether it was deleted from it.
package io.realm;

public abstract class RealmObject {

    /** The store holding this object; null while the object is unmanaged. */
    transient ObjectStore realm$store;
    /** Set when the object is deleted from its store: links to it read as null from then on. */
    transient boolean realm$deleted;
}
