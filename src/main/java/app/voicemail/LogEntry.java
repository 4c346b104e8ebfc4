package app.voicemail;

import com.talradex.helpers.Consts;

public class LogEntry
{
	/**
	 * These defaults are always overwritten by the only constructor.
	 */
	Consts.LogLevel level = Consts.LogLevel.Info;
	String text = "";
	boolean visible = false;

	public LogEntry(Consts.LogLevel logLevel, String message, boolean isvisible)
	{
		this.level = logLevel;
		this.text = message;
		this.visible = isvisible;
	}

	public int getColor()
	{

		// Info, and any level without a case, returns the initial -1.
		int level = -1;
		switch(this.level)
		{
			case Warn:
			{
				level = -256;
				break;
			}
			case Error:
			{
				level = -65536;
				break;
			}
			case Success:
			{
				level = -16711936;
				break;
			}
			case Info:
		}
		return level;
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
