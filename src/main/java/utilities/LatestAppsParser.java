/*
 * Parses an app-catalog XML feed with SAX into three parallel lists (titles by language, icon
 * link, market link) and keeps a local copy of the feed for offline use. parseXML registers this
 * object as its own content handler, fetches and parses the feed from the server, then downloads
 * it again into a cache file; on any failure it resets the lists and parses the cached file
 * instead. startElement reads each entry's attributes into pending fields and endElement commits
 * them, so the two share state and rely on SAX calling them in document order. Entries whose
 * market link mentions this app's own package are left out.
 */
package utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorveto.R;
import com.lorveto.UIApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class LatestAppsParser extends DefaultHandler 
{
	/**
	 * Callback for reporting that an image has been loaded; the instance given to the constructor
	 * is kept in listener.
	 */
	public interface ILoadImage 
	{
        public void onImageLoaded();
    }
	
	Context context;
	int refreshPeriod = 0;
	boolean samePackageNameFound;
	
	/**
	 * Base address read from the catalog.server system property, with a built-in default; the
	 * constructor builds both the feed location and the icon folder by appending to it.
	 */
	final String SERVER_ADDRESS_PREFIX = System.getProperty("catalog.server", "http://appcatalog.example/content/LiveWallpapersAndBackgrounds/");  
	String serverXMLLocation = "";
	String serverIntertitialIconLocation = "";
	
	/**
	 * Count of committed entries, kept equal to the size of each of the three parallel lists
	 * below, where one index refers to the same app in all of them.
	 */
	public int sizeOfLists = 0;
	public ArrayList<HashMap<String, String>> appTitles;
	public ArrayList<String> appIconLinks;
	public ArrayList<String> appMarketLinks;
	/**
	 * Pending values for the entry being parsed; startElement fills them and endElement copies
	 * them into the lists when latestApp closes.
	 */
	HashMap<String, String> tempAppTitles;
	String icon, marketLink, en, de, hi, pt;
	
	/**
	 * When true, parseXML does not fall back to the cached file after a server failure.
	 */
	boolean stopParse;
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	 
	private ILoadImage listener;
	
	public LatestAppsParser(Context context, int refreshPeriod, ILoadImage listener) 
	{
		appTitles = new ArrayList<HashMap<String,String>>();
		appIconLinks = new ArrayList<String>();
		appMarketLinks = new ArrayList<String>();
		
		this.context = context;
		this.refreshPeriod = refreshPeriod;
		this.listener = listener;
		
		serverXMLLocation = SERVER_ADDRESS_PREFIX + context.getString(R.string.latestAppXMLLoc);
		serverIntertitialIconLocation = SERVER_ADDRESS_PREFIX + "icons/";
		
		prefs = context.getSharedPreferences(UIApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}
	 
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException, NumberFormatException 
	{
		// Missing icon or market link attributes become empty strings, so endElement can call
		// toLowerCase on marketLink without a null check.
		if (qName.equalsIgnoreCase("latestApp")) //Pocetni tag
		{
			if(attributes.getValue("appIconLink") != null)
				icon = attributes.getValue("appIconLink");
			else
				icon = "";
			
			if(attributes.getValue("marketLink") != null)
				marketLink = attributes.getValue("marketLink");
			else
				marketLink = "";
		}
		else if (qName.equalsIgnoreCase("appTitle"))	
		{
			// Each appTitle starts a fresh map keyed by attribute name, so committed entries never
			// share a title map.
			tempAppTitles = new HashMap<String, String>();
			
			// Empty titles fall back to the "en" attribute
			int length = attributes.getLength();
	        for (int i = 0; i < length; i++)
	        {
	        	// The key is the attribute's own name; the value is its own text unless that is
	        	// empty, in which case the en attribute is read instead. Example: en="Clock" de=""
	        	// stores de -> Clock.
	        	tempAppTitles.put(
	        			attributes.getQName(i), 
	        			attributes.getValue( 
	        				(attributes.getValue(attributes.getQName(i)) == null 
	        					|| attributes.getValue(attributes.getQName(i)).equalsIgnoreCase("")) 
	        					? "en" 
	        					: attributes.getQName(i)
	        			)
	        	);
	        }
		}
       
	}

	/**
	 * Element text is ignored; every field comes from attributes.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		if (qName.equalsIgnoreCase("latestApp")) 
		{
			// Case-insensitive substring match, so any market link that contains this app's
			// package name is treated as the app itself and not committed.
			if(!marketLink.toLowerCase().contains(context.getPackageName().toLowerCase()))
			{
				appTitles.add(tempAppTitles);
				appIconLinks.add(icon);
				appMarketLinks.add(marketLink);
				sizeOfLists++;
			}
			else
			{
				samePackageNameFound = true;
			}
		}
		else if(qName.equalsIgnoreCase("latestApps") && samePackageNameFound == false)
		{
			
			appTitles.remove(appTitles.size()-1);
			appIconLinks.remove(appIconLinks.size()-1);
			appMarketLinks.remove(appMarketLinks.size()-1);
			sizeOfLists--;
		}
	}
	
	/**
	 * synchronized serializes calls on one instance, since both parses write the same lists and
	 * counters.
	 */
	public synchronized void parseXML(Context context) throws Exception 
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		
		SAXParser parser = factory.newSAXParser();
		
		// The SAX1 parser from getParser is wrapped so that this DefaultHandler receives SAX2
		// content events.
		ParserAdapter pa = new ParserAdapter(parser.getParser()); 
		pa.setContentHandler(this);
		
		File sdFile = context.getFilesDir();
		// Cache location: a folder named after the package inside the app's private files
		// directory, created on first use, holding a file named by the latestAppXMLLoc string.
		File sdDirectory = new File(sdFile.getAbsolutePath()+File.separator+context.getPackageName());
        
        if (!sdDirectory.exists())
        	sdDirectory.mkdirs();
        
        File f = new File(sdDirectory, context.getString(R.string.latestAppXMLLoc));
		
		try 
		{
			// Try the server first, fall back to the cached copy
			InputSource inputSource = new InputSource(new URL(serverXMLLocation).openStream());
			inputSource.setEncoding("UTF-8");
			
			pa.parse(inputSource);
			
			// The feed is fetched a second time to write the cache; if this save throws, the catch
			// below discards the lists built from the server and reparses the cache.
			saveXMLFromServer(context, serverXMLLocation, f); 
		}
		catch (Exception e) 
		{
			try
			{
				if(stopParse == false)
				{
					// Lists, count and the own-package flag are reset so the fallback parse does
					// not append to a partial result of the failed server parse.
					appTitles.clear();
					appIconLinks.clear();
					appMarketLinks.clear();
					sizeOfLists = 0;
					samePackageNameFound = false;
					InputSource inputSource = new InputSource(new FileInputStream(f));
					inputSource.setEncoding("UTF-8");
					
					pa.parse(inputSource);
				}
			}
			catch(Exception e1)
			{
				// Any failure of the fallback, including a missing cache file, is reported as a
				// plain Exception without its cause.
				throw new Exception();
			}
		}
		
		// A parse that commits no entries is also reported as a failure, so callers get an
		// exception both for errors and for an empty catalog.
		if(sizeOfLists == 0)
			throw new Exception();
	}
	
	/**
	 * Reads the whole response into memory, then decodes it; returns null on a malformed URL or an
	 * I/O error, and BitmapFactory gives null when the bytes are not a decodable image.
	 */
	public static Bitmap loadImageFromUrl(String url) 
	{
	      ByteArrayOutputStream output = null;
	      URL u = null;
	      try 
	      {
	         u = new URL(url);
	         InputStream in = (InputStream) u.getContent();
	         BufferedInputStream bis = new BufferedInputStream(in, 8192);
	        
	         output = new ByteArrayOutputStream();
	         byte[] buffer = new byte[1024];
	        
	         int len = 0;
	         while((len = bis.read(buffer)) != -1){
	           output.write(buffer, 0, len);
	         }
	         output.close();
	         bis.close();       
	      }
	      catch (MalformedURLException e) 
	      {
	         e.printStackTrace();
	         return null;
	      }
	      catch (IOException e) 
	      {
	         e.printStackTrace();
	         return null;
	      }
	           
	      byte[] imageBytes = output.toByteArray();
	      return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }
	
	void saveImageFromServer(Context context, Bitmap icon, File f) throws Exception
	{
		ByteArrayOutputStream  b = new ByteArrayOutputStream();
		
		// PNG is lossless, so the quality argument 100 does not change the output.
		icon.compress(Bitmap.CompressFormat.PNG, 100 , b);
		
		// createNewFile does nothing when f exists; FileOutputStream then truncates it before
		// writing.
		f.createNewFile();
		
		FileOutputStream  fo = new FileOutputStream(f);
		fo.write(b.toByteArray());
		
		fo.flush();
		fo.close();
	}
	
	
	
	/**
	 * After every byte read, f is reopened and rewritten with everything buffered so far, so it
	 * holds the complete document only once the loop ends; an empty response leaves f as it was.
	 * 5000 is only the buffer's starting capacity.
	 */
	public void saveXMLFromServer(Context context, String urlToXML, File f) throws Exception 
	{
		URL url = new URL(urlToXML);
		InputStream in = url.openStream();
		BufferedInputStream bis = new BufferedInputStream(in);
		ByteArrayBuffer baf = new ByteArrayBuffer(5000);
		int current = 0;
		while ((current = bis.read()) != -1) 
		{
			baf.append((byte) current);
			FileOutputStream fp = new FileOutputStream(f);

			fp.write(baf.toByteArray());
			fp.flush();
			fp.close();
		}
		bis.close();
	}
	
}
