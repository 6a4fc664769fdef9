/*
 * Full-screen translucent alert showing a title and a message from string resources, with an
 * optional suffix or exception stack trace. Constructors only resolve strings. onCreate inflates
 * dialog_error, applies a font from the CordovaApp's assets and wires the buttons, so the public
 * button fields stay null until the dialog is shown. Without a ClickHandler, OK calls app.finish()
 * and dismisses. Long-pressing the message swaps in the message plus stack trace.
 */
package com.zenvotro.mtsplus.support;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.CordovaApp;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorDialog extends AlertDialog
{
	private View				contentView;
	private Typeface 			typeface;
	private TextView 			messageView;
	private TextView			titleView;	
	private CordovaApp 			app = null;
	private String 				title = null;
	private String 				message = null;
	private String				stackTrace = null;
	public	Button				okButton;
	public	Button 				noButton;
	public Button               closeButton;
	/**
	 * Set it before OK can be pressed, or the default that finishes app applies.
	 */
	private ClickHandler		clickHandler = null;
		
	public interface ClickHandler
	{
		public void onClick(View view);
	}
	
	public ErrorDialog(Context context, CordovaApp app, int titleRes, int messageRes)
	{
		super(context, android.R.style.Theme_Translucent);

		this.app = app;
		this.title   = context.getResources().getString(titleRes);
		this.message = context.getResources().getString(messageRes);
	}
		
	public ErrorDialog(Context context, CordovaApp app, int titleRes, int messageRes, Exception exception)
	{
		this(context, app,titleRes, messageRes);
		stackTrace = formatStackTrace(exception);
	}
	
	public ErrorDialog(Context context, CordovaApp app, int titleRes, int messageRes, String addMessage)
	{
		this(context, app,titleRes, messageRes);
		// Appended with no separator, so callers supply any spacing.
		message += addMessage;
	}

	protected String formatStackTrace(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		return sw.toString();
	}
	
	public void setClickHandler(ClickHandler handler)
	{
		this.clickHandler = handler; 
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        this.contentView = this.getLayoutInflater().inflate(R.layout.dialog_error, null);

		// app is dereferenced here and in the OK handler, so it must be non-null.
		typeface = Typeface.createFromAsset(this.app.getResources().getAssets(), "fonts/ZENVOTROGothicNeo1Semibold.otf");

		this.titleView   = (TextView) contentView.findViewById(R.id.alert_title);
		this.messageView = (TextView) contentView.findViewById(R.id.alert_message);
		this.okButton	= (Button)contentView.findViewById(R.id.alert_btn_ok);
        this.noButton = (Button) contentView.findViewById(R.id.alert_btn_no);
        this.closeButton = (Button) contentView.findViewById(R.id.btnchartsettingclose);
		// The layout's close button is hidden; noButton gets the font but no listener in this
		// class.
		this.closeButton.setVisibility(View.GONE);

        titleView.setTypeface(this.typeface);
		this.messageView.setTypeface(this.typeface);
		okButton.setTypeface(this.typeface);
        noButton.setTypeface(this.typeface);

		if (this.title != null)   titleView.setText(title);
		if (this.message != null) messageView.setText(message);
		
		this.okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (clickHandler == null) 
				{
                    app.finish();
					dismiss(); 
				}
				else clickHandler.onClick(view);
			}
		});
				
		this.messageView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View view)
			{
				// Only the exception constructor sets stackTrace; otherwise the long press is
				// consumed and nothing changes.
				if (stackTrace == null) return true;

				String text = message + "\n\n" + stackTrace;

				messageView.setText("");

				if (text != null)
				{
					// Lets a long trace scroll inside the TextView.
					messageView.setMovementMethod(new ScrollingMovementMethod());
					messageView.setText(text);
				}

				return true;
			}
		});

		// Sizes the content to the full display width and height in pixels.
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				getContext().getResources().getDisplayMetrics().widthPixels,
				getContext().getResources().getDisplayMetrics().heightPixels);
		
		this.setContentView(this.contentView, layoutParams); 
	}	
}
