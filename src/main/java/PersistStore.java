import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Persistent storage for variables, videos and images, each group written to
 * its own record store and read back.
 *
 * <p>Names are marked for saving by putting a prefixed key into
 * {@code values}; loading a store re-marks the names it restores so they are
 * written out again on the next save.</p>
 */
public final class PersistStore
{
	// Key-prefix tags distinguishing the three stored groups.
	private static final String VAR_PREFIX = "sys.persist.var[";
	private static final String VID_PREFIX = "sys.persist.vid[";
	private static final String IMG_PREFIX = "sys.persist.img[";
	private static final String KEY_SUFFIX = "]";

	private static final String VARS_STORE = "VARS";
	private static final String VIDEOS_STORE = "VIDEOS";
	private static final String IMAGES_STORE = "IMAGES";

	private static final int KIND_VAR = 0;
	private static final int KIND_VIDEO = 1;
	private static final int KIND_IMAGE = 2;

	public Hashtable values;
	public Hashtable blobs = new Hashtable();

	public PersistStore()
	{
		values = new Hashtable();
		loadVars();
	}

	private static void deleteStore( String name )
	{
		try
		{
			RecordStore.deleteRecordStore( name );
		}
		catch ( Exception ignored )
		{
		}
	}

	// Load the variable store.
	private void loadVars()
	{
		loadStore( KIND_VAR );
	}

	public final synchronized void loadVideos()
	{
		loadStore( KIND_VIDEO );
	}

	public final synchronized void loadImages()
	{
		loadStore( KIND_IMAGE );
	}

	// Re-populate values from a previously saved store, marking each key so it
	// is written back out on the next save.
	private void readStore( byte[] bytes, int kind ) throws IOException
	{
		if ( bytes == null )
			return;

		ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
		DataInputStream dis = new DataInputStream( bais );

		// Collect the in-memory keys of this kind.
		Vector kept = new Vector();
		Enumeration enu = values.keys();
		while ( enu.hasMoreElements() )
		{
			String key = ( String )enu.nextElement();
			if ( matchesKind( key, kind ) )
				kept.addElement( key );
		}

		int size = dis.readInt();
		for ( int i = 0; i < size; ++i )
		{
			String name = dis.readUTF();

			if ( kind == KIND_VAR )
			{
				String val = dis.readUTF();
				if ( val.length() > 0 )
					values.put( name, val );
				putVar( name );
			}
			else if ( kind == KIND_VIDEO )
			{
				int count = dis.readInt();
				if ( count > 0 )
				{
					byte[] b = new byte[ count ];
					dis.read( b );
					blobs.put( name, b );
				}
				else
				{
					blobs.remove( name );
				}
				putVideo( name );
			}
			else if ( kind == KIND_IMAGE )
			{
				int w = dis.readInt();
				int h = dis.readInt();
				int count = dis.readInt();
				if ( count > 0 )
				{
					byte[] b = new byte[ count ];
					dis.read( b );
					ComponentRegistry.setImageData( name, b, w, h );
					putImage( name );
				}
			}
		}
	}

	// Serialise the requested group into a byte array for storage.
	private byte[] writeStore( int kind ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );

		// Always mark the UID variable for saving.
		putVar( "UID" );

		// Collect the bare names of this group's keys with non-empty values.
		Vector names = new Vector();
		Enumeration enu = values.keys();
		while ( enu.hasMoreElements() )
		{
			String key = ( String )enu.nextElement();
			if ( !matchesKind( key, kind ) )
				continue;

			String value = ( String )values.get( key );
			String name = keyName( key, kind );
			if ( value != null && value.length() > 0 &&
				 !value.startsWith( "F" ) && name != null &&
				 name.length() > 0 )
			{
				names.addElement( name );
			}
		}

		dos.writeInt( names.size() );

		enu = names.elements();
		while ( enu.hasMoreElements() )
		{
			String name = ( String )enu.nextElement();
			dos.writeUTF( name );

			if ( kind == KIND_VAR )
			{
				String val = ( String )values.get( name );
				if ( val == null )
					val = "";
				dos.writeUTF( val );
			}
			else if ( kind == KIND_VIDEO )
			{
				byte[] b = ( byte[] )blobs.get( name );
				if ( b != null && b.length != 0 )
				{
					dos.writeInt( b.length );
					dos.write( b );
				}
				else
				{
					dos.writeInt( 0 );
				}
			}
			else if ( kind == KIND_IMAGE )
			{
				byte[] data = null;
				int w = 0;
				int h = 0;

				CachedImage img = ComponentRegistry.getCachedImage( name );
				if ( img != null )
				{
					w = img.getWidth();
					h = img.getHeight();
					data = img.data;
				}

				dos.writeInt( w );
				dos.writeInt( h );
				if ( data != null )
				{
					dos.writeInt( data.length );
					dos.write( data );
				}
				else
				{
					dos.writeInt( 0 );
				}
			}
		}

		dos.close();
		byte[] bytes = baos.toByteArray();
		baos.close();
		return bytes;
	}

	public final synchronized void saveVars()
	{
		saveStore( KIND_VAR );
	}

	public final synchronized void saveVideos()
	{
		saveStore( KIND_VIDEO );
	}

	public final synchronized void saveImages()
	{
		saveStore( KIND_IMAGE );
	}

	// Wipe all persistent state: the record stores and the in-memory groups.
	public final synchronized void clearAll()
	{
		try
		{
			deleteStore( VARS_STORE );
			deleteStore( VIDEOS_STORE );
			deleteStore( IMAGES_STORE );
		}
		finally
		{
			values.clear();
			blobs.clear();
		}
	}

	public final void putVar( String name )
	{
		values.put( VAR_PREFIX + name + KEY_SUFFIX, "T" );
	}

	private void putVideo( String name )
	{
		values.put( VID_PREFIX + name + KEY_SUFFIX, "T" );
	}

	private void putImage( String name )
	{
		values.put( IMG_PREFIX + name + KEY_SUFFIX, "T" );
	}

	// True if the key belongs to the requested group.
	private static boolean matchesKind( String key, int kind )
	{
		if ( kind == KIND_VAR )
			return key.startsWith( VAR_PREFIX ) && key.endsWith( KEY_SUFFIX );
		if ( kind == KIND_VIDEO )
			return key.startsWith( VID_PREFIX ) && key.endsWith( KEY_SUFFIX );
		return key.startsWith( IMG_PREFIX ) && key.endsWith( KEY_SUFFIX );
	}

	// Extract the bare name from a prefixed key.
	private static String keyName( String key, int kind )
	{
		if ( kind == KIND_VAR )
		{
			return key.substring( VAR_PREFIX.length(),
								  key.length() - KEY_SUFFIX.length() );
		}
		if ( kind == KIND_VIDEO )
		{
			return key.substring( VID_PREFIX.length(),
								  key.length() - KEY_SUFFIX.length() );
		}
		return key.substring( IMG_PREFIX.length(),
							  key.length() - KEY_SUFFIX.length() );
	}

	// Record store name for each group.
	private static String storeName( int kind )
	{
		if ( kind == KIND_VAR )
			return VARS_STORE;
		if ( kind == KIND_VIDEO )
			return VIDEOS_STORE;
		return IMAGES_STORE;
	}

	// Open a group's store and restore it if it contains a record.
	private void loadStore( int kind )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( storeName( kind ),
															 true );
			try
			{
				if ( store.getNumRecords() > 0 )
					readStore( store.getRecord( 1 ), kind );
			}
			finally
			{
				store.closeRecordStore();
			}
		}
		catch ( Exception ignored )
		{
		}
	}

	// Write a group to its store, overwriting the first record if present,
	// otherwise recreating the store and adding the data as a new record.
	private void saveStore( int kind )
	{
		try
		{
			byte[] data = writeStore( kind );
			boolean stored = false;

			// Only the variable store is ever rewritten in place.
			String storeName = storeName( kind );
			if ( kind == KIND_VAR )
			{
				try
				{
					RecordStore store = RecordStore.openRecordStore( storeName,
																	 true );
					boolean updated = false;
					try
					{
						if ( store.getNumRecords() > 0 )
						{
							store.setRecord( 1, data, 0, data.length );
							updated = true;
						}
					}
					catch ( Exception e )
					{
					}
					finally
					{
						store.closeRecordStore();
						stored = updated;
					}
				}
				catch ( Exception e )
				{
				}
			}

			if ( !stored )
			{
				deleteStore( storeName );

				RecordStore store = RecordStore.openRecordStore( storeName,
																 true );
				try
				{
					store.addRecord( data, 0, data.length );
				}
				catch ( Exception e )
				{
				}
				finally
				{
					store.closeRecordStore();
				}
			}
		}
		catch ( Exception e )
		{
		}
	}
}
