package oracle.wireless.me.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

final class CacheStoreFilter implements RecordFilter {
	/**
	 * Compared against the first int of each record.
	 */
	private int type = -1;
	/**
	 * -1 means the key is not checked.
	 */
	private int refKey = -1;
	  
	/**
	* Creates a new CacheStoreFilter that matches all records in a 
	* RecordStore of a given type, i.e. 'equeued', 'dequeue', etc.
	* @param type
	*/	    
	CacheStoreFilter (int type) {   
		this.type = type;
	}
	    
	/**
	*  Creates a new CacheStoreFilter that matches all 
	*  records in a RecordStore	with a given key and type.
	* @param type
	* @param refKey
	*/

	CacheStoreFilter (int type, int refKey) {
		this(type);
		this.refKey = refKey;
	}
			
	    
        //  Returns true if the record should be selected as a match 
        //  or being 'pre-selected' according to the filter criteria, 
        // 	or false if the record should not be selected. The implementation 
	//  may do whatever it likes here but it must 
	//  always return the same result when it 
	//  has been given the same parameter.
        // @param newCandidate the record to consider
	// @return true if record should be a match; false if it does not match
	// @exception java.lang.NullPointerException - if newCandidate is null
	//
    
	public boolean matches(byte[] newCandidate) {
            
		int serviceType = -1;
		int providedKey = -1;
	    
		DataInputStream dis = null;
		try{
			dis = new DataInputStream(new ByteArrayInputStream(newCandidate));
			serviceType = dis.readInt(); 
                	// The key is read only when one was given. Otherwise providedKey stays -1,
                	// equal to refKey, so the type alone decides.
                	if (refKey != -1) 
				providedKey = dis.readInt();
			dis.close();
		
		    
			if ( serviceType == type && providedKey == refKey) {
				return true;
			}
			else return false;	
		} catch (IOException ie) {
			// A record too short to read is not matched, rather than aborting the enumeration.
			return false;
		} finally{
	  	        try {
				if (dis != null) dis.close();
			} catch (Exception e){
		}
		
		
		}
	}

}
