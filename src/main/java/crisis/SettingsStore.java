/*
 * Persists a nine-pair high-score table and a saved level index in a MIDP record store. Each
 * public method opens the store, creating and seeding it on first use. It then reads or writes one
 * record with a fixed id and closes the store again, so the static handle stays open only during a
 * call. Scores travel as a Vector that alternates name Strings and Integer scores. Errors are
 * swallowed, so loads fall back to fewer pairs or to level 0.
 */
package crisis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    /**
     * Non-null only between openStore and closeStore.
     */
    private static RecordStore store = null;
    
    /**
     * Writes the name with writeUTF, which adds a two-byte length prefix, then the score as a
     * four-byte int. On an IOException it returns the one-byte array {0}.
     */
    private static final byte[] serialize( SettingsData data ) {
        ByteArrayOutputStream bufferStream = null;
        DataOutputStream outputStream = null;
        byte[] buffer = {0};
        try {
            bufferStream = new ByteArrayOutputStream();
            outputStream = new DataOutputStream( bufferStream );
            outputStream.writeUTF( data.name );
            outputStream.writeInt( data.score );
            outputStream.close();
            buffer = bufferStream.toByteArray();
        } catch( IOException ioe ) {}
        return buffer;
    }
    
    // A new store gets records 1-9 with default entries, record 10 with the
    // record table, records 11 and 12 set to 1 and record 13 holding the saved level.
    private static final void openStore() {
        boolean fresh = false;
        try {
            if( null == store ) {
                store = RecordStore.openRecordStore( "Settings_OpE", true );
            }
            // Seeding order matters. A new store hands out ids 1, 2, 3 in the order records are
            // added, and the other methods address records 10 and 13 by those fixed numbers.
            if( 0 == store.getNumRecords() ) {
                fresh = true;
                SettingsData data = new SettingsData();
                byte buffer[];
                byte[] _data = serialize(data);
                for( int i=0; i!=9; ++i )
                    store.addRecord( _data, 0, _data.length );
                ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(bufferStream);
                // The table record holds nine name and score pairs back to back, all with score 0,
                // unlike the score 1 in the nine single records.
                for( int i=0; i!=9; ++i ) {
                    outputStream.writeUTF( data.name );
                    outputStream.writeInt( 0 );
                }
                outputStream.close();
                byte[] _buffer = bufferStream.toByteArray();
                store.addRecord( _buffer, 0, _buffer.length );
                buffer = new byte[1];
                buffer[0] = 1;
                store.addRecord( buffer, 0, buffer.length );
                
                store.addRecord( buffer, 0, buffer.length );
                
                buffer = new byte[1];
                buffer[0] = 0;
                store.addRecord( buffer, 0, buffer.length );
                // Cleared only after all thirteen records are added, so a failure between any two
                // adds still leads to deletion.
                fresh = false;
            }
        }
        catch( Exception e ) {
            // a part-made store is dropped, so that the next open makes it anew
            if( fresh ) {
                closeStore();
                try {
                    RecordStore.deleteRecordStore( "Settings_OpE" );
                }
                catch( Exception e2 ) {}
            }
        }
    }
    
    /**
     * Nulls the handle after closing so the next openStore reopens the store. A failure while
     * closing is ignored.
     */
    private static final void closeStore() {
        try {
            if( null != store ) {
                store.closeRecordStore();
                store = null;
            }
        }
        catch( Exception e ) {}
    }
    
    /**
     * Returns up to 18 elements, name then Integer score, nine times. A read error ends the loop
     * and keeps only the complete pairs read before it.
     */
    public static final Vector loadRecords() {
        
        openStore();
        
        Vector records = new Vector();
        try {
            byte[] data = store.getRecord( 10 );
            DataInputStream inputStream = new DataInputStream( new ByteArrayInputStream(data) );
            for( int i = 0; i != 9; ++i ) {
                String recordName = inputStream.readUTF();
                int recordScore = inputStream.readInt();
                records.addElement( recordName );
                records.addElement( new Integer( recordScore ) );
            }
            inputStream.close();
        }
        catch( Exception e ) {}
        
        closeStore();
        
        return records;
    }
    
    /**
     * Expects the loadRecords layout with at least 18 elements: Strings at even indices and
     * Integers at odd ones. A shorter Vector or other element types raise a runtime exception that
     * is not caught here.
     */
    public static final void saveRecords( Vector records ) {
        openStore();
        
        byte[] buffer = { 0 };
        DataOutputStream outputStream = null;
        ByteArrayOutputStream bufferStream = null;
        try {
            bufferStream = new ByteArrayOutputStream();
            outputStream = new DataOutputStream( bufferStream );
            for( int i = 0; i != 9; ++i ) {
                String recordName = (String)records.elementAt( i << 1 );
                int recordScore = ((Integer)records.elementAt( 1 + (i << 1) )).intValue();
                outputStream.writeUTF( recordName );
                outputStream.writeInt( recordScore );
            }
            outputStream.close();
            buffer = bufferStream.toByteArray();
        } catch( IOException e ) {}
        try {
            store.setRecord( 10, buffer, 0, buffer.length );
        } catch( Exception e ) {}
        
        closeStore();
    }
    
    /**
     * Replaces the single byte of record 13, which seeding sets to 0.
     */
    public static final void saveLevelIndex( byte levelIndex ) {
        openStore();
        byte[] buffer = { levelIndex };
        try {
            store.setRecord( 13, buffer, 0, buffer.length );
        }
        catch( Exception e ) {}
        
        closeStore();
    }
    
    /**
     * Returns 0 when the record cannot be read, the same value a newly seeded store holds.
     */
    public static final byte loadLevelIndex() {
        openStore();
        byte levelIndex = 0;
        try {
            byte[] data = store.getRecord( 13 );
            levelIndex = data[0];
        }
        catch( Exception e ) {}
        
        closeStore();
        
        return levelIndex;
    }
}
