/*
 * Stores a pair of int colors, one for drawing and one for background, as a Realm object that can
 * also be sent through an Android Parcel. The public getters and setters go through the
 * realmGet$/realmSet$ accessor methods rather than touching the fields directly. Every constructor
 * first injects the Realm object context when the instance is a RealmObjectProxy. writeToParcel
 * writes drawing color then background color, and the Parcel constructor reads them back in that
 * same order, so the two must stay in step.
 */
package com.prirenia.doctorassistant.annotation.model;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.ColorSchemeRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

public class ColorScheme extends RealmObject implements Parcelable, ColorSchemeRealmProxyInterface
{

	/**
	 * Rebuilds instances from a Parcel through the protected Parcel constructor; newArray only
	 * allocates an array of nulls.
	 */
	public static final Parcelable.Creator<ColorScheme> CREATOR = new Parcelable.Creator<ColorScheme>()
	{
		@Override
		public ColorScheme createFromParcel(Parcel source)
		{
			return new ColorScheme(source);
		}

		@Override
		public ColorScheme[] newArray(int size)
		{
			return new ColorScheme[size];
		}
	};
	private int drawingColor;
	private int backgroundColor;

	/**
	 * Leaves both colors at the int default of 0.
	 */
	public ColorScheme()
	{
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
	}

	public int getDrawingColor()
	{
		return realmGet$drawingColor();
	}

	public void setDrawingColor(int drawingColor)
	{
		realmSet$drawingColor(drawingColor);
	}

	public int getBackgroundColor()
	{
		return realmGet$backgroundColor();
	}

	public void setBackgroundColor(int backgroundColor)
	{
		realmSet$backgroundColor(backgroundColor);
	}

	public ColorScheme(int drawingColor, int backgroundColor)
	{
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		this.realmSet$drawingColor(drawingColor);
		this.realmSet$backgroundColor(backgroundColor);
	}

	@Override
	public int describeContents()
	{
		// No file descriptors are written into the parcel, so there are no special contents to
		// flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Drawing color goes first; the Parcel constructor relies on this order, and swapping
		// either side would exchange the two colors on the receiving end.
		dest.writeInt(this.realmGet$drawingColor());
		dest.writeInt(this.realmGet$backgroundColor());
	}

	protected ColorScheme(Parcel in)
	{
		if (this instanceof RealmObjectProxy) {
			((RealmObjectProxy) this).realm$injectObjectContext();
		}
		// Reads in the same order writeToParcel wrote: drawing color, then background color.
		this.realmSet$drawingColor(in.readInt());
		this.realmSet$backgroundColor(in.readInt());
	}

	@Override
	public int realmGet$backgroundColor()
	{
		return backgroundColor;
	}

	@Override
	public int realmGet$drawingColor()
	{
		return drawingColor;
	}

	@Override
	public void realmSet$backgroundColor(int value)
	{
		backgroundColor = value;
	}

	@Override
	public void realmSet$drawingColor(int value)
	{
		drawingColor = value;
	}
}
