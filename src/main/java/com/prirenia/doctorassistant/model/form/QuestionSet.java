/*
 * Holds one question set's settings together with its Form. fromJson builds an instance from a
 * JSON string, reads the nested "form" array into a Form, and flags that form as a check-in form.
 * If the text cannot be parsed as JSON, fromJson returns null. The remaining members are plain
 * accessors and a toString for logging.
 */
package com.prirenia.doctorassistant.model.form;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class QuestionSet
{
    private long id;
    private String name;
    private boolean needs_picture;
    private String disclaimer;
    private boolean primary_photo_label;
    private String comments_title;
    /**
     * Defaults to true only for instances built by hand, since fromJson always overwrites it from
     * the JSON.
     */
    private boolean show_head_to_toe_overlay = true;
    private Form form;
    /**
     * A single parser instance is shared by every fromJson call.
     */
    private static JsonParser JSON_PARSER = new JsonParser();

    public QuestionSet()
    {
    }

    public QuestionSet(long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public static QuestionSet fromJson(String json)
    {
        try
        {
            QuestionSet questionSet = new QuestionSet();
            // A root that is not a JSON object raises IllegalStateException from getAsJsonObject,
            // and the catch below does not handle it.
            JsonObject json_doc = JSON_PARSER.parse(json).getAsJsonObject();
            // The keys "id", "name" and "needs_picture" must be present, because JsonObject.get
            // returns null for an absent key and the next call would then throw
            // NullPointerException.
            questionSet.setID(json_doc.get("id").getAsLong());
            questionSet.setName(json_doc.get("name").getAsString());
            questionSet.setNeedsPicture(json_doc.get("needs_picture").getAsBoolean());
            // The key must exist, but its value may be JSON null, in which case comments_title
            // stays null.
            if (!json_doc.get("comments_title").isJsonNull())
            {
                questionSet.setComments_title(json_doc.get("comments_title").getAsString());
            }
            // When the value is JSON null, the flag keeps its default of false.
            if (!json_doc.get("primary_photo_label").isJsonNull())
            {
                questionSet.setPrimaryPhotoLabelEnabled(json_doc.get("primary_photo_label")
                                                                   .getAsBoolean());
            }
            // There is no null check here, so a JSON null value makes getAsBoolean throw.
            questionSet.setShowHeadToToeOverlay(json_doc.get("show_head_to_toe_overlay")
                                                        .getAsBoolean());
            questionSet.form = Form.fromJsonArray(json_doc.get("form").getAsJsonArray());
            // fromJson never reads disclaimer, so it stays null unless setDisclaimer is called
            // later.
            questionSet.form.setCheckinForm(true);
            return questionSet;
        }
        catch (JsonParseException e)
        {
            // The error is only printed, and control falls through to return null, so callers must
            // check for null.
            e.printStackTrace();
        }
        return null;
    }

    public String getComments_title()
    {
        return comments_title;
    }

    public void setComments_title(String comments_title)
    {
        this.comments_title = comments_title;
    }

    public Form getForm()
    {
        return form;
    }

    public void setForm(Form form)
    {
        this.form = form;
    }

    public long getID()
    {
        return id;
    }

    public void setID(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean getNeedsPicture()
    {
        return needs_picture;
    }

    public void setNeedsPicture(boolean needs_picture)
    {
        this.needs_picture = needs_picture;
    }

    public String getDisclaimer()
    {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer)
    {
        this.disclaimer = disclaimer;
    }

    public boolean isPrimaryPhotoLabelEnabled()
    {
        return primary_photo_label;
    }

    public void setPrimaryPhotoLabelEnabled(boolean primary_photo_label)
    {
        this.primary_photo_label = primary_photo_label;
    }

    @Override
    public String toString()
    {
        // comments_title and form are not included in this text.
        return getClass().getName() + " Object { "
                + "id=" + getID() + " "
                + "name=" + getName() + " "
                + "needs_picture=" + getNeedsPicture() + " "
                + "disclaimer=" + getDisclaimer() + " "
                + "primary_photo_label=" + isPrimaryPhotoLabelEnabled() + " "
                + "show_head_to_toe_overlay=" + showHeadToToeOverlay();
    }

    public boolean showHeadToToeOverlay()
    {
        return show_head_to_toe_overlay;
    }

    public void setShowHeadToToeOverlay(boolean shouldShow)
    {
        this.show_head_to_toe_overlay = shouldShow;
    }
}
