/*
 * Keeps one lazily created shared store that maps URL strings to decoded images, and offers a
 * static helper that POSTs form-encoded parameters over HTTP and decodes the reply body into an
 * Image. Building the store first calls FileStore.getInstance() and then creates the map.
 * postForImage shows a progress message before connecting and removes it in finally, so the
 * message goes on success and on failure. It logs exceptions and out-of-memory errors and returns
 * null on those paths.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class ImageStore {

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ImageStore instance;
    /**
     * Keyed by URL; Hashtable rejects null keys and values, so putImage with a null url or image
     * throws NullPointerException.
     */
    private Hashtable images;

    public ImageStore() {
        
        // The returned FileStore is not kept.
        FileStore.getInstance();
        images=new Hashtable();
    }

    public static ImageStore getInstance() {
        
        if(instance == null)
            instance=new ImageStore();

        return instance;
    }
    
    public final void putImage(String url,Image image) {
        
        // Replaces any image already stored under the same url.
        images.put(url,image);
    }
    
    public final Image getImage(String url)
    {
        // Gives null for a url that was never stored.
        return (Image)images.get(url);
    }

    public static Image postForImage(String url, String parameters ) {
        
        MainController.getInstance().showProgress("Downloading Image....");

        Image image=null;
        HttpConnection c=null;
        DataInputStream is=null;
        
       try {
           
            // A URL that does not open as an HttpConnection fails the cast; the Exception handler
            // below catches it, and null is returned.
            c = (HttpConnection)Connector.open(url);
            
            c.setRequestMethod( "POST");
            
            c.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
            
            OutputStream os=c.openOutputStream();
            byte[] data;
            // Uses the platform default charset; a null parameters string throws here and is
            // logged, giving null.
            data = parameters.getBytes();
            os.write(data); // now, the request is sent.
            os.close();
            is = c.openDataInputStream(); // get response
            ByteArrayOutputStream outStream=new ByteArrayOutputStream(); 
           
            int ch;
            // HttpConnection.getLength gives -1 when no Content-Length is sent, so a reply without
            // it reads through a 1024-byte buffer.
            int length = (int)c.getLength();
            
            // A declared length of zero skips reading, and the result is null.
            if( length!=0)
            {
                byte [] buffer =new byte[length>0?length:1024];
                
                // Reads in chunks of up to the declared length (1024 bytes when the length is not
                // declared) until the end of the stream.
                while ((ch = is.read(buffer,0,buffer.length)) != -1) {
                    
                    outStream.write(buffer,0,ch);
                }
                
                outStream.flush();
                
                data=outStream.toByteArray();
                
                // Only a body whose size equals the declared length, or any body when no length is
                // declared, is decoded. Decode errors, other sizes and any exception all give null.
                if(length<0||data.length==length)
                {
                    try {
                        
                        image = Image.createImage(data,0,data.length);
                    }
                    
                    catch(Exception imgEx)
                    {
                        image=null;
                    }
                }
            }
            else
                image=null;
                       
            // Only reached when no exception was thrown.
            outStream.close();
             
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            ErrorLog.log("Error Posting Image in FileStore "+ex.toString());
        }
       catch(OutOfMemoryError me)
       {
             // Caught apart from Exception because OutOfMemoryError is an Error; a large declared
             // length allocates a buffer of that size plus the copied body.
             me.printStackTrace();
            ErrorLog.log("Outof Memory in Posting Image in FileStore "+me.toString());
       }
       finally
       {
            // The progress dialog goes and the connection closes whatever the outcome.
            MainController.getInstance().dismissProgress();
            // Close failures are ignored so that an image already decoded is still returned.
            try {
                if(is!=null)
                    is.close();
                if(c!=null)
                    c.close();
            }
            catch(Exception closeEx)
            {
            }
       }
        
        
         return image;   
    } 
  
   
}
