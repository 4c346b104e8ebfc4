/*
 * Holds one voicemail's fields and moves them between memory and the vm table. The id constructor
 * loads a row. onDownloadComplete either inserts a new row or records the file path of an existing
 * one, and delete drops the audio file and flags the row. id stays -1 until the object is loaded
 * or inserted, and that value decides whether the later writes update or insert. Dates are kept as
 * Date and stored as text in DATE_FORMAT.
 */
package app.voicemail;

import android.content.ContentValues;
import android.database.Cursor;

import com.talradex.WorldPhone;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One voicemail: a row of the vm table and its audio. path (pth) is the server URL of the audio,
 * recordedPath (rpth) the downloaded file. Deleting removes the file but keeps the row, marked
 * del = 1, so the same voicemail is not listed again.
 */
public class AudioFileSource
{
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * -1 means no row yet: onDownloadComplete then inserts, and delete touches only the file and
	 * the in-memory flag.
	 */
	int id = -1;
	String from = "";
	String path = "";
	String recordedPath = "";
	boolean notified = false;
	boolean read = false;
	/**
	 * Defaults to the moment of creation, and is kept when setRecordedDate gets empty or
	 * unparsable text.
	 */
	Date recordedDate = Calendar.getInstance().getTime();
	int duration = 0;
	String voicemailId = "";
	boolean deleted = false;

	public AudioFileSource()
	{
	}

	/**
	 * Loads the row with this id; with no such row only the id is set.
	 */
	public AudioFileSource(final int id)
	{
		this.id = id;
		// Uses select * and looks up each column by name, so column order in vm doesn't matter.
		// The fields keep their defaults when no row matches.
		Cursor cursor = WorldPhone.getInstance().getSettingsStore().getDatabase().rawQuery("select * from vm where _id = ?", new String[]
		{
				String.valueOf(id)
		});
		try
		{
			if(cursor.moveToFirst())
			{
				setFrom(cursor.getString(cursor.getColumnIndex("frm")));
				setPath(cursor.getString(cursor.getColumnIndex("pth")));
				setRecordedPath(cursor.getString(cursor.getColumnIndex("rpth")));
				// Flags are stored as integers; only 1 counts as true.
				setNotified(cursor.getInt(cursor.getColumnIndex("noti")) == 1);
				setRead(cursor.getInt(cursor.getColumnIndex("rd")) == 1);
				setRecordedDate(cursor.getString(cursor.getColumnIndex("rcdt")));
				setDuration(cursor.getInt(cursor.getColumnIndex("dur")));
				setVoicemailId(cursor.getString(cursor.getColumnIndex("vmid")));
				setDeleted(cursor.getInt(cursor.getColumnIndex("del")) == 1);
			}
		}
		finally
		{
			cursor.close();
		}
	}

	public int getId()
	{
		return id;
	}

	public String getFrom()
	{
		return from;
	}

	public boolean isRead()
	{
		return read;
	}

	public Date getReceivedDate()
	{
		return recordedDate;
	}

	public String getUrl()
	{
		return path;
	}

	/**
	 * The downloaded file, or where it goes: the Voicemails folder of the app's external files,
	 * named after the voicemail id.
	 */
	public String getFilePath()
	{
		if(recordedPath != null && !recordedPath.isEmpty())
		{
			return recordedPath;
		}
		// Used when no file is recorded yet. With voicemailId "abc" this gives "<external files
		// dir>/Voicemails/abc.wav"; an empty voicemailId gives a file named ".wav".
		return WorldPhone.getInstance().getExternalFilesDir(null) + "/Voicemails/" + voicemailId + ".wav";
	}

	/**
	 * Records the downloaded file and stores the row: inserted when new, else only the file is
	 * written, since heard, notified and deleted may have changed since the row was read.
	 */
	public void onDownloadComplete()
	{
		// Must run first so the stored rpth is exactly the path getFilePath computes.
		recordedPath = getFilePath();
		if(id > -1)
		{
			ContentValues values = new ContentValues();
			values.put("rpth", recordedPath);
			WorldPhone.getInstance().getSettingsStore().getDatabase().update("vm", values, "_id = ?", new String[]
			{
					String.valueOf(id)
			});
			return;
		}
		ContentValues values = new ContentValues();
		values.put("frm", from == null ? "" : from);
		values.put("rcdt", new SimpleDateFormat(DATE_FORMAT).format(recordedDate));
		values.put("rd", read ? 1 : 0);
		values.put("noti", notified ? 1 : 0);
		values.put("pth", path == null ? "" : path);
		values.put("rpth", recordedPath);
		values.put("vmid", voicemailId == null ? "" : voicemailId);
		values.put("dur", duration);
		values.put("del", deleted ? 1 : 0);
		// insert returns the new row id, or -1 when SQLiteDatabase fails to insert, cast to int.
		// After a successful insert, a second call takes the update branch.
		id = (int) WorldPhone.getInstance().getSettingsStore().getDatabase().insert("vm", null, values);
	}

	/**
	 * Removes the audio file and marks the row deleted.
	 */
	public void delete()
	{
		// The result of the file delete is ignored; the row is flagged either way.
		if(recordedPath != null && !recordedPath.isEmpty())
		{
			new File(recordedPath).delete();
		}
		deleted = true;
		// An object that was never stored keeps deleted = true only in memory.
		if(id > -1)
		{
			ContentValues values = new ContentValues();
			values.put("del", 1);
			WorldPhone.getInstance().getSettingsStore().getDatabase().update("vm", values, "_id = ?", new String[]
			{
					String.valueOf(id)
			});
		}
	}

	public void setId(final int id)
	{
		this.id = id;
	}

	public void setFrom(final String from)
	{
		this.from = from;
	}

	public void setPath(final String path)
	{
		this.path = path;
	}

	public void setRecordedPath(final String recordedPath)
	{
		this.recordedPath = recordedPath;
	}

	public void setNotified(final boolean notified)
	{
		this.notified = notified;
	}

	public void setRead(final boolean read)
	{
		this.read = read;
	}

	/**
	 * Takes "yyyy-MM-dd HH:mm:ss"; other text leaves the date unchanged.
	 */
	public void setRecordedDate(final String recordedDate)
	{
		if(recordedDate != null && !recordedDate.isEmpty())
		{
			try
			{
				// A new formatter per call. Parse failures are swallowed, so a bad rcdt value from
				// the table leaves the previous date in place.
				this.recordedDate = new SimpleDateFormat(DATE_FORMAT).parse(recordedDate);
			}
			catch(ParseException e)
			{
			}
		}
	}

	public void setDuration(final int duration)
	{
		this.duration = duration;
	}

	public void setVoicemailId(final String voicemailId)
	{
		this.voicemailId = voicemailId;
	}

	public void setDeleted(final boolean deleted)
	{
		this.deleted = deleted;
	}
}
