/*
 * Realm model with four String columns. Each public getter reads through the matching realmGet$
 * accessor rather than the field, so a Realm proxy subclass can override the accessors and serve
 * managed objects from the database. The realmSet$ methods are the only way the class writes these
 * values.
 */
package com.prirenia.doctorassistant.model.form;

import io.realm.RealmObject;
import io.realm.RecommendationAlgorithmRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.io.Serializable;

@SuppressWarnings("unused")
public class RecommendationAlgorithm extends RealmObject implements
                                                         Serializable,
                                                         RecommendationAlgorithmRealmProxyInterface
{
    private String category;
    private String condition;
    private String instructions;
    /**
     * Stored as a String; FormFieldPageFragment parses it to order categories numerically.
     */
    private String order;

    /**
     * When the instance is a RealmObjectProxy, it injects the proxy's Realm object context at
     * construction, before any accessor is used.
     */
    public RecommendationAlgorithm()
    {
        if (this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy)this).realm$injectObjectContext();
        }
    }

    /**
     * Reading the field directly would bypass a proxy's override and give stale or unset values on
     * managed objects.
     */
    public String getCondition()
    {
        return realmGet$condition();
    }

    public String getInstructions()
    {
        return realmGet$instructions();
    }

    public String getCategory()
    {
        return realmGet$category();
    }

    public String getOrder()
    {
        return realmGet$order();
    }

    @Override
    public String realmGet$category()
    {
        return category;
    }

    @Override
    public String realmGet$condition()
    {
        return condition;
    }

    @Override
    public String realmGet$instructions()
    {
        return instructions;
    }

    @Override
    public String realmGet$order()
    {
        return order;
    }

    /**
     * No public setters exist, so values reach this object only through these realmSet$ methods.
     */
    @Override
    public void realmSet$category(String category)
    {
        this.category = category;
    }

    @Override
    public void realmSet$condition(String condition)
    {
        this.condition = condition;
    }

    @Override
    public void realmSet$instructions(String instructions)
    {
        this.instructions = instructions;
    }

    @Override
    public void realmSet$order(String order)
    {
        this.order = order;
    }
}
