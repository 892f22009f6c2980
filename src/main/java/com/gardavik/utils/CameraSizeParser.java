/*
 * Reads the supported preview and picture size lists from camera parameters and turns each
 * comma-separated "WxH" entry into a Size. Both getters go through parseSizes, which splits on
 * commas and hands each token to parseSize.
 */
package com.gardavik.utils;

import android.hardware.Camera;

import com.gardavik.bean.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class CameraSizeParser {
	
	private Camera.Parameters parameters ;
	
	private static final String PREVIEW_SIZE_KEY="preview-size";
	private static final String PICTURE_SIZE_KEY="picture-size";
	private static final String VALUES_SUFFIX="-values";
	
	
	public CameraSizeParser(Camera.Parameters parameters){
		this.parameters =parameters;
	}
	
	public List<Size> getPreviewSizes() {
		return parseSizes( parameters.get( PREVIEW_SIZE_KEY+VALUES_SUFFIX));
	}

	public List<Size> getPictureSizes(){
		return parseSizes( parameters.get( PICTURE_SIZE_KEY+VALUES_SUFFIX));
	}
	
	 /**
	  * Returns null, not an empty list, when the key is absent or no token holds an 'x'; for
	  * example "640x480,320x240" gives two sizes, while "auto" gives null.
	  */
	 private ArrayList<Size> parseSizes(String text) {
	        if (text == null) return null;
	        StringTokenizer tokenizer = new StringTokenizer(text, ",");
	        ArrayList<Size> sizeList = new ArrayList<Size>();
	        while (tokenizer.hasMoreElements()) {
	        	Size size = parseSize(tokenizer.nextToken());
	            if (size != null) sizeList.add(size);
	        }
	        if (sizeList.size()==0) return null;
	        return sizeList;
	 }
	 
	 private Size parseSize(String str) {
		 if (str == null) return null;
		 int pos = str.indexOf('x');
		 if (pos != -1) {
			 String width = str.substring(0, pos);
			 String height = str.substring(pos + 1);
			 // Digits only: a space or any other character beside the 'x' makes parseInt throw
			 // NumberFormatException, which no method here catches.
			 return new Size(Integer.parseInt(width), Integer.parseInt(height));
		 }
		 return null;
	 }
}
