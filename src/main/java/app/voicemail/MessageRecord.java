/*
 * Stores a titled message with read and notified flags and a received date, and saves or reloads
 * it as one row of the msg table through the app's settings store. save first asks loadFromDb
 * whether a row with the current id exists, then updates that row or inserts a new one. loadFromDb
 * can also fill every field from the row. Flags are kept as 1 or 0 and the date as
 * minute-precision text.
 */
package app.voicemail;

import android.content.ContentValues;
import android.database.Cursor;

import com.talradex.WorldPhone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessageRecord
{
	String message = "";
	String title = "";
	/**
	 * -1 means there is no stored row yet; loadFromDb skips the query for any negative id, so save
	 * inserts.
	 */
	int id = -1;
	boolean notified = false;
	boolean read = false;
	/**
	 * Defaults to the time the record was built; setDate keeps it when the text is null, empty or
	 * unparsable.
	 */
	Date date = Calendar.getInstance()
			.getTime();

	public MessageRecord()
	{
	}

	public MessageRecord(final String title, final String message)
	{
		this.message = message;
		this.title = title;
	}

	private boolean loadFromDb(final boolean loadIdOnly)
	{
		boolean recordExists = false;
		if(id > -1)
		{
			Cursor rec = null;
			try
			{
				rec = WorldPhone.getInstance()
						.getSettingsStore().rawQuery("select * from msg where _id = " + id);
				if(rec.moveToFirst() && !rec.isAfterLast())
				{
					// With loadIdOnly the fields are left as they are, so save can check that the
					// row exists without overwriting unsaved edits.
					if(!loadIdOnly)
					{
						setTitle(rec.getString(rec.getColumnIndex("ttl")));
						setMessage(rec.getString(rec.getColumnIndex("msg")));
						setNotified(rec.getInt(rec.getColumnIndex("noti")) == 1);
						setRead(rec.getInt(rec.getColumnIndex("rd")) == 1);
						setDate(rec.getString(rec.getColumnIndex("rcdt")));
					}
					recordExists = true;
				}
			}
			catch(Exception ea)
			{
				// Errors are logged and reported as a missing row, so save then inserts a new row
				// instead of updating.
				WorldPhone.getInstance()
						.getDiagnostics().logError("Error reading messages. Error: " + ea.getMessage(), ea);
			}
			finally
			{
				if(rec != null)
				{
					rec.close();
				}
			}
		}
		return recordExists;
	}

	public String formatDate()
	{
		// Seconds are dropped: 14:05:37 is written as 14:05, and a reload gives 14:05:00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(date);
	}

	public int getId()
	{
		return id;
	}

	public boolean isRead()
	{
		return read;
	}

	public String getMessage()
	{
		return message;
	}

	public Date getDate()
	{
		return date;
	}

	public String getTitle()
	{
		return title;
	}

	public void save()
	{
		boolean recordExists = loadFromDb(true);
		try
		{
			if(recordExists)
			{
				ContentValues insertData = new ContentValues();
				insertData.put("ttl", title);
				insertData.put("msg", message);
				insertData.put("rd", read ? 1 : 0);
				insertData.put("noti", notified ? 1 : 0);
				insertData.put("rcdt", formatDate());
				WorldPhone.getInstance().getSettingsStore().getDatabase().update("msg", insertData, "_id = ?", new String[]
				{
						id + ""
				});
			}
			else
			{
				// If insert fails it returns -1, which leaves the record unsaved, so the next save
				// tries to insert again.
				ContentValues insertData = new ContentValues();
				insertData.put("ttl", title);
				insertData.put("msg", message);
				insertData.put("rd", read ? 1 : 0);
				insertData.put("noti", notified ? 1 : 0);
				insertData.put("rcdt", formatDate());
				// The new row's id is kept, so a later save updates it instead of adding another.
				id = (int) WorldPhone.getInstance().getSettingsStore().getDatabase().insert("msg", null, insertData);
			}
		}
		catch(Exception e)
		{
			WorldPhone.getInstance().getDiagnostics().logError("Error saving message. Error: " + e.getMessage(), e);

		}
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	public void setNotified(final boolean notified)
	{
		this.notified = notified;
	}

	public void setRead(final boolean read)
	{
		this.read = read;
	}

	public void setMessage(final String message)
	{
		this.message = message;
	}

	public void setDate(final String date)
	{
		if(date != null && !date.isEmpty())
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try
			{
				this.date = sdf.parse(date);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void setTitle(final String title)
	{
		this.title = title;
	}
}
