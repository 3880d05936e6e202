package crisis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingsStore {
    private static RecordStore store = null;
    
    private static final byte[] serialize( SettingsData data ) {
        ByteArrayOutputStream bufferStream = null;
        DataOutputStream outputStream = null;
        byte[] buffer = {0};
        try {
            bufferStream = new ByteArrayOutputStream();
            outputStream = new DataOutputStream( bufferStream );
            outputStream.writeUTF( data.label );
            outputStream.writeInt( data.count );
            outputStream.close();
            buffer = bufferStream.toByteArray();
        } catch( IOException ioe ) {}
        return buffer;
    }
    
    // A new store gets records 1-9 with default entries, record 10 with the
    // settings list, records 11 and 12 set to 1 and record 13 holding the flag.
    private static final void openStore() {
        boolean fresh = false;
        try {
            if( null == store ) {
                store = RecordStore.openRecordStore( "Settings_OpE", true );
            }
            if( 0 == store.getNumRecords() ) {
                fresh = true;
                SettingsData data = new SettingsData();
                byte buffer[] = new byte[1];
                byte[] _data = serialize(data);
                for( int i=0; i!=9; ++i )
                    store.addRecord( _data, 0, _data.length );
                buffer[0] = 0;
                ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(bufferStream);
                for( int i=0; i!=9; ++i ) {
                    outputStream.writeUTF( data.label );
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
    
    private static final void closeStore() {
        try {
            if( null != store ) {
                store.closeRecordStore();
                store = null;
            }
        }
        catch( Exception e ) {}
    }
    
    public static final Vector loadSettings() {
        
        openStore();
        
        Vector settingsVector = new Vector();
        try {
            int rid = 10;
            byte[] data = store.getRecord(rid);
            DataInputStream inputStream = new DataInputStream( new ByteArrayInputStream(data) );
            for( int i = 0; i != 9; ++i ) {
                String recordLabel = inputStream.readUTF();
                int recordAmount = inputStream.readInt();
                Integer _recordAmount = new Integer( recordAmount );
                settingsVector.addElement( recordLabel );
                settingsVector.addElement( _recordAmount );
            }
            inputStream.close();
        }
        catch( Exception e ) {}
        
        closeStore();
        
        return settingsVector;
    }
    
    public static final void saveSettings( Vector _vec ) {
        openStore();
        
        byte[] buffer = { 0 };
        DataOutputStream outputStream = null;
        ByteArrayOutputStream bufferStream = null;
        try {
            bufferStream = new ByteArrayOutputStream();
            outputStream = new DataOutputStream( bufferStream );
            for( int i = 0; i != 9; ++i ) {
                String recordLabel = (String)_vec.elementAt( i << 1 );
                int recordAmount = ((Integer)_vec.elementAt( 1 + (i << 1) )).intValue();
                outputStream.writeUTF( recordLabel );
                outputStream.writeInt( recordAmount );
            }
            outputStream.close();
            buffer = bufferStream.toByteArray();
        } catch( IOException e ) {}
        try {
            store.setRecord( 10, buffer, 0, buffer.length );
        } catch( Exception e ) {}
        
        closeStore();
    }
    
    public static final void saveFlag( byte flag ) {
        openStore();
        byte[] buffer = { 0 };
        buffer[0] = flag;
        try {
            store.setRecord( 13, buffer, 0, buffer.length );
        }
        catch( Exception e ) {}
        
        closeStore();
    }
    
    public static final byte loadFlag() {
        openStore();
        byte flag = 0;
        try {
            int rid = 13;
            byte[] data = store.getRecord(rid);
            flag = data[0];
        }
        catch( Exception e ) {}
        
        closeStore();
        
        return flag;
    }
}
