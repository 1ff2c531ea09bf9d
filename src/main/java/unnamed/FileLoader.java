package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Background thread that reads a whole file through the file connection API and passes its bytes
 * and record name to the controller as an upload.
 */
final class FileLoader extends Thread {
	private final String path;
	private final String recordName;
	private final FileListForm context;

	FileLoader(FileListForm pContext, String pPath, String pRecordName) {
		this.context = pContext;
		this.path = pPath;
		this.recordName = pRecordName;
	}

	public final void run() {
		FileConnection connection = null;
		DataInputStream in = null;
		try {
			// A directory is opened and closed without being read.
			if (!(connection = (FileConnection) Connector.open(
					new StringBuffer().append("file:///").append(this.path)
							.toString(), Connector.READ)).isDirectory()) {
				long fileSize = connection.fileSize();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in = connection.openDataInputStream();
				// Number of chunks is rounded up. For example, 2500 bytes with a chunkSize of 1024
				// gives 3 chunks, the last holding 452 bytes.
				int chunksToRead = (int) (fileSize / context.chunkSize);
				if (fileSize % context.chunkSize != 0L) {
					chunksToRead++;
				}
				for (int i = 0; i < chunksToRead; i++) {
					int readAmount = context.chunkSize;
					if (i == chunksToRead - 1 && fileSize % context.chunkSize != 0L) {
						readAmount = (int) (fileSize % context.chunkSize);
					}
					byte[] b = new byte[readAmount];
					in.readFully(b);
					out.write(b);
				}
				// The calling screen is closed and popped before the upload starts.
				this.context.navigator.closeScreen(
						this.context.screenName, true);
				this.context.navigator.reset();
				MainController.getInstance().handleUpload(out.toByteArray(),
						this.recordName);
			}
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The stream and the connection are closed whether or not the file was read.
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
