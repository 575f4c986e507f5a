/*
 * Maps a bookmark row to annotated fields persisted through ActiveRecord. On a schema upgrade from
 * any version below 3, it adds four columns and then fills in text and a timestamp for every
 * existing row. The migration walks the rows in _id order and builds a three-line description from
 * the page label, the issue name and the issue's title name. It then writes that description back
 * with a parameterized UPDATE.
 */
package com.fenlarex.android.androidpaper.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenlarex.android.androidpaper.AndroidPaperApplication;
import com.fenlarex.android.androidpaper.R;
import com.fenlarex.android.db.ActiveRecord;
import com.fenlarex.android.db.DbColumn;
import com.fenlarex.android.services.contentmanager.Issue;

/**
 * Bookmark active record
 */
public class Bookmark extends ActiveRecord
{
	@DbColumn
	public Integer title_site_id;

	@DbColumn
	public String title;

	@DbColumn
	public String title_text;
	
	@DbColumn
	public Integer issue_site_id;

	@DbColumn
	public String issue;
	
	@DbColumn
	public Long time_stamp;

	@DbColumn
	public Integer page_number;
	
	@DbColumn
	public String search_title;
	
	@DbColumn
	public Boolean is_search;

	@Override
	public void onUpgrade( SQLiteDatabase db, int iPreviousVersion, int iNewVersion )
	{
		super.onUpgrade( db, iPreviousVersion, iNewVersion );
		
		/* Bookmark changes:
		 * title_text text
		 * time_stamp int
		 * is_search (on/off)
		 * search_title (search term, if relevant)
		 */
		
		if ( iPreviousVersion < 3 )
		{
			db.execSQL( "ALTER TABLE bookmark ADD COLUMN title_text TEXT" );
			db.execSQL( "ALTER TABLE bookmark ADD COLUMN time_stamp INTEGER" );
			db.execSQL( "ALTER TABLE bookmark ADD COLUMN is_search INTEGER DEFAULT '0'" );
			db.execSQL( "ALTER TABLE bookmark ADD COLUMN search_title TEXT" );
			
			// go through all the bookmarks and update the new data
			Cursor cursor = db.rawQuery( "SELECT _id, page_number, title_text, issue from bookmark ORDER BY _id ASC", null );
			cursor.moveToFirst();
			
			// moveToFirst returns false when the table has no rows, so an empty table skips the
			// loop entirely.
			if ( cursor.moveToFirst() )
			{
				do
				{
					int iBookmarkId = cursor.getInt( cursor.getColumnIndex( "_id" ) );
					// The issue column holds a persisted string that Issue.fromPersistedString
					// turns back into an Issue, whose name and title name feed the text below.
					Issue issue = Issue.fromPersistedString( cursor.getString( cursor.getColumnIndex( "issue" ) ) );
					int iPage = cursor.getInt( cursor.getColumnIndex( "page_number" ) );
					
					// For page 12 the text is the localized page label, a space and 12, then the
					// issue name and the title name, each on its own line.
					StringBuilder sbText = new StringBuilder();
					sbText.append( AndroidPaperApplication.getPaperContext().getString( R.string.page_text ) );
					sbText.append( " " );
					sbText.append( iPage );
					sbText.append( "\n" );
					sbText.append( issue.getName() );
					sbText.append( "\n" );
					sbText.append( issue.getTitle().getName() );
										
					// Values are bound as parameters in placeholder order: the built text, then
					// the row id for time_stamp, then the row id again for the WHERE match.
					db.execSQL( 
						"UPDATE bookmark SET title_text=?, time_stamp=? WHERE _id=?", 
						new String[]{ sbText.toString(), Integer.toString( iBookmarkId ), Integer.toString( iBookmarkId ) }
					);
				}
				while ( cursor.moveToNext() );
			}
			
			cursor.close();
		}
	}
}
