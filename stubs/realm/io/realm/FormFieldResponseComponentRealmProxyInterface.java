// Stand-in for the io.realm.FormFieldResponseComponentRealmProxyInterface that Realm's annotation processor generates.
// The stand-in store reads and writes the model's fields directly; these accessors are the
// model's own.
package io.realm;

public interface FormFieldResponseComponentRealmProxyInterface {

    String realmGet$body();

    String realmGet$id();

    void realmSet$body(String value);

    void realmSet$id(String value);
}
