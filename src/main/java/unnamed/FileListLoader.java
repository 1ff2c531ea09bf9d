/*
 * Lists one directory on its own thread and fills the owner form's fileEntries vector with the
 * entries to show. Running it opens a read-only file connection on path, clears the vector, adds a
 * ".." entry leading to rootPath, then appends sub-directories and names that look like images. On
 * an IOException or SecurityException the trace is printed, and the vector keeps whatever was
 * added before the failure.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileListLoader extends Thread 
{
	private final String path, rootPath;
	private final FileListForm owner;

	FileListLoader(
		FileListForm owner,
		String path, 
		String rootPath) 
	{
		this.owner		= owner;
		this.path		= path;
		this.rootPath	= rootPath;
	}

	public final void run()
	{
		FileConnection cnx = null;
		try
		{
			cnx = 
			(FileConnection)Connector
			.open("file:///" + path, Connector.READ);
			
			owner
			.fileEntries
			.removeAllElements();
			
			owner
			.fileEntries
			.addElement(
				new TextItem(
					"..",
					rootPath,
					true
				)
			);

			// The second argument asks for hidden entries too.
			Enumeration e = 
				cnx.list(
					"*", 
					true
				);
			while(e.hasMoreElements())
			{
				String entry = 
				(String) e
					.nextElement();
				
				// Matching is by substring anywhere in the name, so "a.jpeg" and "x.JPG" pass but
				// "B.PNG" does not; names ending in "/" are directories and are kept whatever
				// their name.
				if(	entry.indexOf(
					".JP") != -1
					|| entry.indexOf(
						".jp") != -1
					|| entry.indexOf(
						".png") != -1
					|| entry.indexOf(
						"gif") != -1
					|| entry.endsWith("/")
				)
				{
					boolean dir = 
						entry.endsWith(
							"/");
					owner
					.fileEntries
					.addElement(
						new TextItem(
							entry,
							path + entry,
							dir
						)
					);
				}
			}
		}
		catch(IOException ioExp)
		{
			ioExp.printStackTrace();
		}
		catch(SecurityException exp)
		{
			exp.printStackTrace();
		}
		finally
		{
			// The connection is closed whether or not the listing succeeds.
			try
			{
				if(cnx != null)
				{
					cnx.close();
				}
			}
			catch(IOException ioExp)
			{
				ioExp.printStackTrace();
			}
		}
	}
}
