/*
 * Shared constants: the image file extensions used when saving and renaming, intent extra keys,
 * the distinct integer result codes 0 to 6, limits such as the 100-image cap that ShareVia
 * enforces on shared images, feature flags, and the modes of the customer information screen.
 */
package com.cyvelio.microscope.model.util;

public final class Const {
	public final static String EXTENSION_JPG				= ".jpg";
	public final static String EXTENSION_PNG				= ".png";
	public final static String SAMSUNG						= "samsung";
	public final static String PANTECH						= "PANTECH";
	public final static String INTENT_CUSTOMER_DETAIL_INFORMATION	= "INTENT_CUSTOMER_DETAIL_INFORMATION";
	public final static String INTENT_CAPTURE_IMAGE_PATH	= "INTENT_CAPTURE_IMAGE_PATH";
	
	public final static int TEMP_IMAGE_MAX_COUNT			= 30;
	
	public final static int RESULT_OK 						= 0;
	public final static int RESULT_FAIL						= 1;
	public final static int RESULT_CANCEL 					= 2;
	public final static int RESULT_STRING_IS_NULL 			= 3;
	public final static int RESULT_FILE_NOT_FOUND			= 4;
	public final static int RESULT_FOLDER_NOT_FOUND			= 5;
	public final static int RESULT_REFRESH					= 6;
	
	public final static boolean SAMPLE_MULTI_SELECT 		= true;
	public final static int SHAREVIA_MAXIMUM_IMAGES_COUNT 	= 100;
	public final static boolean SHOW_SELF_IMAGE_ONLY 		= true;
	
	public static enum CustomerInformationMode{
		MODE_INFORMATION,MODE_SELECT, MODE_FROM_DIAGNOSIS
	}
}
