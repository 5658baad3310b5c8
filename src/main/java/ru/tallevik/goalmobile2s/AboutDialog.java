/*
 * Dialog that shows the raw "info" resource as HTML with clickable links, and closes when OK is
 * pressed.
 */
package ru.tallevik.goalmobile2s;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDialog extends Dialog implements View.OnClickListener
{
	private Context mContext;

	public AboutDialog(Context context)
	{
		super(context);
		mContext = context;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		setContentView(R.layout.about);
		TextView tvText = (TextView)findViewById(R.id.info_text);
		String htmlString = readRawTextFile(R.raw.info, mContext);
		// Html.fromHtml turns the markup into styled text with link spans.
		tvText.setText(Html.fromHtml(htmlString));
		tvText.setLinkTextColor(Color.BLUE);
		// LinkMovementMethod makes link spans respond to taps, and Linkify also turns plain web
		// addresses in the text into links.
		tvText.setMovementMethod(LinkMovementMethod.getInstance());
		Linkify.addLinks(tvText, Linkify.WEB_URLS);

		Button btnOK = (Button)findViewById(R.id.info_ok);
		btnOK.setOnClickListener(this);
	}

	// Reads a raw resource as one string with line breaks dropped; null on read error
	public static String readRawTextFile(int id, Context ctx)	{

		InputStream inputStream = ctx.getResources().openRawResource(id);

		InputStreamReader in = new InputStreamReader(inputStream);
		BufferedReader buf = new BufferedReader(in); 
		String line; 
		StringBuilder text = new StringBuilder();

		try
		{
			while((line = buf.readLine()) != null) 
				text.append(line); 
		}
		catch(IOException e)
		{
			// The finally block still runs on this path, so the reader is closed before null is
			// returned.
			return null;
		}
		finally
		{
			// Closing the reader closes the raw resource stream too.
			try { buf.close(); } catch(IOException e) {}
		}
		return text.toString(); 
	}

	@Override
	public void onClick(View v)
	{
		dismiss();
	}
	
}
