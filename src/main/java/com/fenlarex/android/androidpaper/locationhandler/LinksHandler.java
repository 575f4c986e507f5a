package com.fenlarex.android.androidpaper.locationhandler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.fenlarex.android.androidpaper.AndroidPaperActivity;
import com.fenlarex.android.androidpaper.R;

/**
 * Runs link actions for the activity. msg.arg1 picks the action and msg.obj carries its String
 * argument; any other arg1 value does nothing.
 */
public class LinksHandler extends Handler
{
	private AndroidPaperActivity activity;
	public LinksHandler( AndroidPaperActivity androidPaperActivity )
	{
		activity = androidPaperActivity;
	}
	
	@Override
	public void handleMessage( Message msg )
	{				
		switch ( msg.arg1 )
		{
			// open the link in the browser
			case 0:
				// msg.obj must be a URI string; the system picks the app that views it.
				Intent launchBrowser = new Intent( Intent.ACTION_VIEW, Uri.parse( (String)msg.obj ) );
				activity.startActivity( launchBrowser );
				break;
				
			// launch the email app
			case 1:
				// msg.obj is the recipient address; the rfc822 type and the chooser limit the
				// choice to mail apps.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) msg.obj});
				emailIntent.setType("message/rfc822");
				activity.startActivity(Intent.createChooser(emailIntent, "Send email"));
				break;
				
			// make a phone call
			case 2:
				// check if a phone application exists	
				PackageManager pm = activity.getApplicationContext().getPackageManager();					
				// Used as the dialog title on both the call and no-phone paths.
				final String phoneString = activity.getString(R.string.call);
				
				// Devices without telephony, such as many tablets, get an explanation instead of a
				// call attempt.
				if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) 
				{	
					// get the phone number into a string
					final String svNumber = (String)msg.obj;
					
					// build the confirm message string
					StringBuilder sb = new StringBuilder();
					String confirmText = activity.getString(R.string.call_confirm, svNumber);
					sb.append(confirmText);
					
					// pop up a dialog to confirm the phone number to be called
					new AlertDialog.Builder(activity)
				    .setTitle(phoneString)
				    .setMessage(sb.toString())
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
				    {
				        public void onClick(DialogInterface dialog, int whichButton) 
				        {
				                // confirmed, make the call
				        		Intent launchPhone = new Intent( Intent.ACTION_CALL, Uri.parse( "tel:" + svNumber ) );
								activity.startActivity(launchPhone);
				        }
				    })
				    .setNegativeButton(android.R.string.no, null).show();
				}
				else
				{
					String noPhone = activity.getString(R.string.call_error_tablet);
					
					// tell user no phone is available
					new AlertDialog.Builder(activity)
				    .setTitle(phoneString)
				    .setMessage(noPhone)
				    .setIcon(android.R.drawable.ic_dialog_alert)
				    .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) 
				        {
				                // just Ok, pressed, close the dialog
				        }
				    }).show();
				}
				break;
				
			// display a page
			case 3:
				// indicate that this was us clicking on a link
				int iDestinationPage = Integer.parseInt( (String)msg.obj );
				activity.navigateToPage( iDestinationPage, true );
				break;
		}
		
		super.handleMessage( msg );
	}
}
