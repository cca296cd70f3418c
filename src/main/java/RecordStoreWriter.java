/*
 * Buffers data written through out in memory and keeps it as record 1 of a named MIDP record
 * store; load reads record 1 back into in. save first overwrites record 1 of an existing store
 * and, if that throws, creates the store and adds the record, then closes out and bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreWriter {

	public RecordStoreWriter(String recordStoreName)
	{
		recordName = recordStoreName;
	}

	public  final void save() {
		try {
			RecordStore rs;
		
			try
			{
				byte[] tmp = bytes.toByteArray();
				// Opening with false throws when the store does not exist yet, which sends the
				// work to the create branch.
				rs = RecordStore.openRecordStore(recordName, false);

				rs.setRecord(1, tmp, 0, tmp.length);
		
				rs.closeRecordStore();			
			}
			catch(Exception e) //data not yet there, add the data
			{
				byte[] tmp = bytes.toByteArray();
				rs = RecordStore.openRecordStore(recordName, true);
				// In a new record store the first added record gets ID 1, matching the ID used by
				// load and the overwrite path.
				rs.addRecord(tmp, 0, tmp.length);
		
				rs.closeRecordStore();					
			}
			
		} catch(Exception e) 
		{
		} finally {
			try {
				out.close();
				bytes.close();
			} catch(Exception e) { }
		}
	}

	public final boolean load() {
		RecordStore rs;

		in = null;
    
		try {
			rs = RecordStore.openRecordStore(recordName, false);
      
			byte[] buffer = rs.getRecord(1);
			rs.closeRecordStore();
			ByteArrayInputStream input = new ByteArrayInputStream(buffer);
			in = new DataInputStream(input);
		} catch(Exception e) { 
			// A missing store or record returns false and leaves in null; callers read through in
			// only after true.
			return false; 
		}
		
		return true;
	}
	
	String recordName;
	public  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	public  DataOutputStream out = new DataOutputStream(bytes);
	public  DataInputStream in = null;
	
}
