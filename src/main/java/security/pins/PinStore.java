/*
 * Lazily created singleton that loads public key pins, a map from string keys to string lists,
 * from the archive file in the app's files directory using Jackson. A missing file, or any failure
 * while reading, leaves an empty map. The load happens once, when getInstance first builds the
 * store.
 */
package security.pins;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.model.DataRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PinStore {
	
	public static boolean pinsEnabled = true;
	
	public static boolean initialized;
	
	public static PinStore instance = null;
	
	/**
	 * Public key pins loaded from the archive file
	 */
    public Map<String, ArrayList<String>> pins;
    
    
    public PinStore() {
    	
    	Context context = DataRepository.instance.context;
    	
    	// read pins from archive file
		Map<String, ArrayList<String>> pins = new HashMap<String, ArrayList<String>>();
	    ObjectMapper archiveStore = new ObjectMapper(null, null, null);
	    try {
			// The path is the files directory joined with the fixed archive name.
			String filePath = String.format("%s%s%s", context.getFilesDir(), File.separator, "publicKeyPins.archive");	    
			File file = new File(filePath);
			if (!file.exists()){	    	
				pins = new HashMap<String, ArrayList<String>>();
			}
			else{				
				// PinsTypeToken tells Jackson the generic map-of-lists target type.
				pins = archiveStore.readValue(file, new PinsTypeToken());
			}

		} catch (JsonParseException e) {
			e.printStackTrace();
		} catch (JsonMappingException e) {			
			e.printStackTrace();
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		// On any exception the local map keeps its initial empty HashMap, since the failed read
		// never reassigns it.
		this.pins = pins;
    }
	
    public static PinStore getInstance(){
    	// First access builds the store and reads the file; later calls reuse it.
    	if(PinStore.instance == null){
    		PinStore.instance = new PinStore();
    	}
    	
    	return PinStore.instance;
    }
}
