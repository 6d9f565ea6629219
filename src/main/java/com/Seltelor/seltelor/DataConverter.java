/*
 * Turns server values into display text and resource ids: pipe-separated tag lists become
 * comma-separated names, eight-digit dates become dotted dates, timestamps become relative "ago"
 * text, and type codes become drawable ids. The two date methods are static, and dateToString
 * falls back to stringToDate for old times.
 */
package com.Seltelor.seltelor;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DataConverter
{
	public String tagToString(String tagList)
	{
		String tagString = "";
		// Each comma-separated entry must have exactly three pipe-separated parts, and only the
		// third part is kept; for example, "a|b|c,x|y,d|e|f" gives "c,f". A null tagList throws.
		String[] tags = tagList.split("\\,");
		for (int j = 0; j<tags.length; j++)
		{
			String[] tagInfo = tags[j].split("\\|");
			if (tagInfo.length == 3)
				tagString = tagString + (tagString.length()==0 ? "" : ",") + tagInfo[2];
		}
		return tagString;
	}
	
	public static String stringToDate(String dateDigits)
	{
		String text = "";
		try
		{
			// Splits the first eight characters into groups of four, two and two, so "12345678"
			// gives "1234.56.78". Shorter input leaves text empty, and a null argument is not
			// caught.
			text = dateDigits.substring(0, 4) + "." + dateDigits.substring(4, 6) + "." + dateDigits.substring(6, 8);
			
		} catch (StringIndexOutOfBoundsException e)	{}
		return text;
	}
	
	public static String dateToString(String dateText, Context context)
	{
		String text = "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		try
		{
			Date myDate = dateFormat.parse(dateText);
			Date now = new Date();
			// Uses the absolute difference, so a time in the future is also described as "ago".
			int seconds = (int)(Math.abs(now.getTime() - myDate.getTime()) / 1000);
			if (seconds < 60)
			{
			    text = seconds + " second" + (seconds==1?"":"s") + " ago";
			}
			else
			{
				int minutes = seconds / 60;
				if (minutes < 60)
				{
				    text = minutes + " minute" + (minutes==1?"":"s") + " ago";
				}
				else
				{
					int hour = minutes / 60;
					if (hour < 24)
					{
					    text = hour + " hour" + (hour==1?"":"s") + " ago";
					}
					else
					{
						// Whole units are truncated. For example, 10 days gives day/7 = 1, "1 week
						// ago"; 70 days fails day/7 < 10 and gives day/30 = 2, "2 months ago";
						// from 300 days on, day/30 reaches 10 and the dotted date is returned
						// instead.
						int day = hour / 24;
						if (day < 7)
						{
							text = day + " day" + (day==1?"":"s") + " ago";
						}
						else if (day/7 < 10)
						{
							text = day/7 + " week" + (day/7==1?"":"s") + " ago";
						}
						else if (day/30 < 10)
						{
							text = day/30 + " month" + (day/30==1?"":"s") + " ago";
						}
						else
						{
							text = stringToDate(dateText);
						}
					}
				}
			}
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		return text;
	}
	
    public int imgId(Context context, String stringFormat, String typeString, String imageFormat)
	{
		// get string
		int stringId = context.getResources().getIdentifier(stringFormat+typeString, "string", "com.Seltelor.seltelor");
		// getIdentifier returns 0 when a resource is missing. For example, with stringFormat
		// "type_" and typeString "A", the string "type_A" is read; if its value is "Paint" and
		// imageFormat is "icon_", the drawable "icon_paint" is looked up.
		if (stringId == 0)
			return 0;
		String typeName = context.getString(stringId);
		
		// get image
		int iconId = context.getResources().getIdentifier(imageFormat+typeName.toLowerCase(Locale.getDefault()), "drawable", "com.Seltelor.seltelor");
		return iconId;
	}
    
	public int defaultIconForType(Context context, String type){
		int iconId = 0;
		// Calling equals on the literal lets a null type fall through to the frame drawable.
		if ("C".equals(type))
			iconId = R.drawable.artist_list_thumbnail_default;
		else if ("D".equals(type))
			iconId = R.drawable.gallery_list_thumbnail_default;
		else 
			iconId = R.drawable.artist_list_thumbnail_frame;
		return iconId;
	}
}
