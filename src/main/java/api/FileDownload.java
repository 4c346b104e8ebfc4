package api;

import java.io.File;
import java.io.FileOutputStream;

import l1.u_2;

import app.voicemail.AudioFileSource;

/**
 * Acts as its own success and error listener for the binary request.
 */
public class FileDownload extends BaseRequest implements l1.p_2.b_2<byte[]>, l1.p_2.a_2
{
	private AudioFileSource target = null;

    BinaryRequest request = null;

	public FileDownload(AudioFileSource file) {
		target = file;

	}

	public FileDownload(AudioFileSource file, final Callback2 callback)
	{
		this(file);

		download(callback);
	}

	@Override
	public void a(u_2 error) {

	}

	protected void download(final Callback2 callback)
	{
		// No parameter map is supplied, so the request's p() returns null.
		request  = new BinaryRequest(0, target.getUrl(),this,this,null);
		send(request);
	}

	@Override
	public void b(byte[] response) {
		 // onDownloadComplete runs only after the bytes are written and the stream is closed. A
		 // null body or any exception skips it.
		 if(response!=null) {
			 try
			 {
				 FileOutputStream s= new FileOutputStream(new File(target.getFilePath()));
				 s.write(response);
				 s.close();
				 target.onDownloadComplete();
			 }
			 catch (Exception e)
			 {
				 e.printStackTrace();
			 }
		 }
	}
}
