/*
 * Holds one log message with its level and a visibility flag, and maps the level to a display
 * color: yellow for Warn, red for Error, green for Success.
 */
package app.voicemail;

import android.graphics.Color;

import com.talradex.helpers.Consts;

public class LogEntry
{
	Consts.LogLevel level = Consts.LogLevel.Info;
	String text = "";
	/**
	 * Only stored and returned by isVisible; the constructor always sets it.
	 */
	boolean visible = false;

	public LogEntry(Consts.LogLevel logLevel, String message, boolean isvisible)
	{
		this.level = logLevel;
		this.text = message;
		this.visible = isvisible;
	}

	public int getColor()
	{

		// Info, and any level without a case, returns the initial white.
		int color = Color.WHITE;
		switch(this.level)
		{
			case Warn:
			{
				color = Color.YELLOW;
				break;
			}
			case Error:
			{
				color = Color.RED;
				break;
			}
			case Success:
			{
				color = Color.GREEN;
				break;
			}
			case Info:
		}
		return color;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public String getText()
	{
		return text;
	}
}
