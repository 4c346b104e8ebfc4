/*
 * Copies the server's voicemail list into the local vm table during construction. Each entry whose
 * id has no row yet gets a new row and a download keyed by that row's id. Entries already stored
 * are skipped, so a repeated reply adds nothing twice. A missing voicemails array, id or url
 * throws from org.json, and rows inserted before that point stay in the table.
 */
package responses;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talradex.WorldPhone;
import com.talradex.helpers.VoicemailManager;

import org.json.JSONArray;
import org.json.JSONObject;

import api.FileDownload;
import app.voicemail.AudioFileSource;

/**
 * The reply of voicemail.json, {"voicemails": [{"id", "from", "url", "recorded_at"
 * ("yyyy-MM-dd HH:mm:ss"), "duration"}]}. Each voicemail not yet in the vm table is stored there
 * (unread, not notified) and its audio is downloaded from its url. The callers then read the table.
 */
public class VoicemailResponse extends Response
{
	public VoicemailResponse(String body) throws Exception
	{
		JSONArray voicemails = new JSONObject(body).getJSONArray("voicemails");
		// Makes the Voicemails folder that the downloads are written to.
		new VoicemailManager();
		SQLiteDatabase db = WorldPhone.getInstance().getSettingsStore().getDatabase();

		for (int i = 0; i < voicemails.length(); i++)
		{
			JSONObject item = voicemails.getJSONObject(i);
			String voicemailId = item.getString("id");

			// The check runs against the table once per entry, so an id that appears twice in one
			// reply is stored only once.
			if (isStored(db, voicemailId))
				continue;

			ContentValues values = new ContentValues();
			values.put("frm", item.optString("from", ""));
			values.put("rcdt", item.optString("recorded_at", ""));
			values.put("pth", item.getString("url"));
			values.put("rpth", "");
			values.put("vmid", voicemailId);
			values.put("dur", item.optInt("duration", 0));
			values.put("rd", 0);
			values.put("noti", 0);
			values.put("del", 0);

			long id = db.insert("vm", null, values);

			// insert returns -1 on failure, so only a row that was written gets a download.
			if (id > -1)
				new FileDownload(new AudioFileSource((int) id), null);
		}
	}

	private static boolean isStored(SQLiteDatabase db, String voicemailId)
	{
		Cursor cursor = db.rawQuery("select _id from vm where vmid = ?", new String[]{voicemailId});

		try
		{
			return cursor.moveToFirst();
		}
		finally
		{
			cursor.close();
		}
	}
}
