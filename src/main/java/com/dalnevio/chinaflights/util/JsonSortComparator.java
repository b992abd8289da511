/*
 * Orders JSONObjects by the value under one key: numerically when both values parse as doubles,
 * otherwise by String.compareTo. The order "asc" sorts ascending and "dsc" descending; any other
 * order string makes every pair compare equal. It implements the raw Comparator, so compare casts
 * both arguments to JSONObject.
 */
package com.dalnevio.chinaflights.util;

import java.util.Comparator;

import org.json.JSONObject;

public class JsonSortComparator implements Comparator {  
    public String key;
    public String order;  

    @Override  
    public int compare(Object a, Object b) {  
        return compareByKey((JSONObject) a, (JSONObject) b);
    }  
    
    public JsonSortComparator(String key,String order){
    	this.key = key;
    	this.order = order;
    }
    
    public int compareByKey(JSONObject jlhs, JSONObject jrhs){
	    	try{
	    	// getString throws on a missing key and parseDouble on non-numeric text, and either
	    	// sends the pair to the string comparison below.
	    	final Double leftvalueHolder = Double.parseDouble(jlhs.getString(key));
	        final Double rightValueHolder = Double.parseDouble(jrhs.getString(key));
	        // Numeric comparison makes "9" sort before "10" ascending; as strings "9" would come
	        // after "10".
	        if (leftvalueHolder < rightValueHolder){
	        	if(order.equals("dsc")){
		            return 1;
	        	}else if(order.equals("asc")){
	        		return -1;
	        	}else{
	        		return 0;
	        	}  
	        }else if (leftvalueHolder > rightValueHolder){
	        	if(order.equals("dsc")){
		            return -1;
	        	}else if(order.equals("asc")){
	        		return 1;
	        	}else{
	        		return 0;
	        	}               
	        }else{
	        	return 0;
	        }
	    	}catch(Exception e){
	    		// values are not numeric: compare them as strings
	    		if (jlhs.optString(key).compareTo(jrhs.optString(key)) < 0){
		        	if(order.equals("dsc")){
			            return 1;
		        	}else if(order.equals("asc")){
		        		return -1;
		        	}else{
		        		return 0;
		        	}  
		        }else if (jlhs.optString(key).compareTo(jrhs.optString(key)) > 0){
		        	if(order.equals("dsc")){
			            return -1;
		        	}else if(order.equals("asc")){
		        		return 1;
		        	}else{
		        		return 0;
		        	}                
		        }else{
		        	return 0;
		        }
	    	}
} 
}
