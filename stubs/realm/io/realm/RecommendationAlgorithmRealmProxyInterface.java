// Stand-in for the io.realm.RecommendationAlgorithmRealmProxyInterface that Realm's annotation processor generates.
// The stand-in store reads and writes the model's fields directly; these accessors are the
// model's own.
package io.realm;

public interface RecommendationAlgorithmRealmProxyInterface {

    String realmGet$category();

    String realmGet$condition();

    String realmGet$instructions();

    String realmGet$order();

    void realmSet$category(String value);

    void realmSet$condition(String value);

    void realmSet$instructions(String value);

    void realmSet$order(String value);
}
