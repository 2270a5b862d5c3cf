/*
 * Holds a set of text appearance values and carries them through a Parcel. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, because the reader takes values by
 * position.
 */
package app.settings;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

class TextAppearanceState implements Parcelable
{
	final String familyName;
	final String styleName;
	final int textSize;
	final Parcelable extra;
	final short weight;
	final ColorStateList textColor;
	final ColorStateList linkColor;
	final int textStyle;
	/**
	 * Not final because it is not restored from a Parcel: a parcelled copy comes back with a null
	 * typeface.
	 */
	Typeface typeface;
	
	TextAppearanceState(String familyName, String styleName, int textSize, Parcelable extra, short weight, ColorStateList textColor, ColorStateList linkColor, int textStyle,Typeface typeface)
	{
		this.familyName = familyName;
		this.styleName = styleName;
		this.textSize = textSize;
		this.extra = extra;
		this.weight = weight;
		this.textColor = textColor;
		this.linkColor = linkColor;
		this.textStyle = textStyle;
		this.typeface = typeface;
	}
	
	@Override
	public int describeContents() 
	{
		// No field holds a file descriptor, so no content flags are reported.
		return 0;
	}
		
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString(familyName);
		dest.writeString(styleName);
		dest.writeInt(textSize);
		dest.writeParcelable(extra, 0);
		// The short weight travels as an int and is narrowed back on read.
		dest.writeInt(weight);
		dest.writeParcelable(textColor, 0);		
		dest.writeParcelable(linkColor, 0);		
		dest.writeInt(textStyle); 
		// A typeface cannot be parcelled; null keeps the field order intact.
		dest.writeValue(null); 
	}
	
	public static final Parcelable.Creator<TextAppearanceState> CREATOR 
    = new Parcelable.Creator<TextAppearanceState>() 
    {
		public TextAppearanceState createFromParcel(Parcel in) 
		{
		    return new TextAppearanceState(in);
		}
		
		public TextAppearanceState[] newArray(int size) 
		{
		    return new TextAppearanceState[size];
		}
	};
	
	TextAppearanceState(Parcel src)
	{
		this.familyName = src.readString(); 
		this.styleName = src.readString(); 
		this.textSize = src.readInt(); 
		// The extra is read with this class's loader, and the colour lists with the Parcel class's
		// loader.
		this.extra = src.readParcelable(TextAppearanceState.class.getClassLoader()); 
		this.weight = (short)src.readInt();  
		this.textColor = src.readParcelable(src.getClass().getClassLoader());
		this.linkColor = src.readParcelable(src.getClass().getClassLoader());
		this.textStyle = src.readInt();
		this.typeface = (Typeface)src.readValue(src.getClass().getClassLoader());
	}
}
