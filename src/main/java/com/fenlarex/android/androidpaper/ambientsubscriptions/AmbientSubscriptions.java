/*
 * Holds an institution's name, custom message, image URL and list of Title objects. Equality and
 * hashing cover all four fields, so instances can be compared by value or used as keys in
 * hash-based collections.
 */
package com.fenlarex.android.androidpaper.ambientsubscriptions;

import com.fenlarex.android.services.contentmanager.Title;

import java.util.LinkedList;
import java.util.Objects;

public class AmbientSubscriptions
{
	
	String m_svInstitutionName;
	/**
	 * The constructor always overwrites this empty list with its argument, so the field can end up
	 * null.
	 */
	LinkedList< Title > m_ltTitles = new LinkedList< Title >();
	String m_svCustomMessage;
	String m_svUrlImage;
	
	public AmbientSubscriptions( String svInstitutionName, LinkedList< Title > ltTitles, String svCustomMessage, String svUrlImage) 
	{
		this.m_svInstitutionName = svInstitutionName;
		// Stores the caller's list reference rather than a copy, so later changes to that list, or
		// to the one getTitles returns, change this object's equality and hash code.
		this.m_ltTitles = ltTitles;
		this.m_svCustomMessage = svCustomMessage;
		this.m_svUrlImage = svUrlImage;
	}
	
	public String getInstitutionName()
	{
		return m_svInstitutionName;
	}
	
	public String getCustomMessage()
	{
		return m_svCustomMessage;
	}
	
	public String getCustomImageUrl()
	{
		return m_svUrlImage;
	}
	
	public LinkedList< Title > getTitles()
	{
		return m_ltTitles;
	}
	
	/**
	 * Two instances are equal when their names, messages, image URLs and title lists are equal.
	 */
	@Override
	public boolean equals( Object other )
	{
		if ( other == this ) return true;
		if ( other instanceof AmbientSubscriptions )
		{
			AmbientSubscriptions subscription = ( AmbientSubscriptions ) other;
			// Objects.equals treats two nulls as equal, so a field that is null on both sides
			// still matches.
			if ( 
					Objects.equals( subscription.getInstitutionName(), m_svInstitutionName ) &&
					Objects.equals( subscription.getCustomMessage(), m_svCustomMessage ) &&
					Objects.equals( subscription.getCustomImageUrl(), m_svUrlImage ) &&
					Objects.equals( subscription.getTitles(), m_ltTitles )
			   )
			{					
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same four fields that equals compares, so equal instances get equal hash
		// codes.
		return Objects.hash( m_svInstitutionName, m_svCustomMessage, m_svUrlImage, m_ltTitles );
	}
	
	@Override
	public String toString()
	{
		return "AmbientSubscription for " + m_svInstitutionName + " " + m_svCustomMessage + " " + m_svUrlImage + " " + m_ltTitles;
	}
}
