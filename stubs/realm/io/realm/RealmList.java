// Stand-in for io.realm.RealmList (Realm Java), written for this project.
// A plain list: the stand-in store saves the list's elements with the object that holds it.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
