package api;

import java.io.File;
import java.io.FileOutputStream;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.voicemail.AudioFileSource;

/**
 * Acts as its own success and error listener for the binary request.
 */
public class FileDownload extends BaseRequest implements Response.Listener<byte[]>, Response.ErrorListener
{
	private AudioFileSource target = null;
	private Callback callback = null;

    BinaryRequest request = null;

	public FileDownload(AudioFileSource file) {
		target = file;

	}

	public FileDownload(AudioFileSource file, final Callback callback)
	{
		this(file);

		download(callback);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (callback != null) callback.onResult(Status.Fail, null);
	}

	protected void download(final Callback callback)
	{
		this.callback = callback;
		// No parameter map is supplied, so the request's getParams() returns null.
		request  = new BinaryRequest(Request.Method.GET, target.getUrl(),this,this,null);
		send(request);
	}

	@Override
	public void onResponse(byte[] response) {
		 // onDownloadComplete runs only after the bytes are written and the stream is closed. A
		 // null body or any exception skips it, and a failure reaches the callback.
		 if(response!=null) {
			 try (FileOutputStream s = new FileOutputStream(new File(target.getFilePath())))
			 {
				 s.write(response);
			 }
			 catch (Exception e)
			 {
				 e.printStackTrace();
				 if (callback != null) callback.onResult(Status.Fail, null);
				 return;
			 }
			 target.onDownloadComplete();
			 if (callback != null) callback.onResult(Status.Success, null);
		 }
	}
}
