/*
 * Static helpers that read, write, copy and delete files in three places: the app's private
 * storage through a Context, plain paths or directories on the file system, and the packaged
 * assets reached through the activity held in Forms2Go.g_cActivity. Text readers hand their result
 * back by setting m_strData on a MiscUtil.NCString the caller supplies. Most methods report
 * success as a boolean instead of throwing, because their bodies catch Exception. Readers size one
 * buffer from available() and leave m_strData untouched when that is zero, so callers should
 * preset it. copyAssetsSubDirectory walks an asset tree by pairing isAssetsDirectory with
 * copyAssetsFile and calling itself for each subdirectory.
 */
package com.eltedor.ftg;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

class FileUtil
{

	/**
	 * Scheme and empty authority of a file URI.
	 */
	public static final String FT_FILE_PREFIX = "file:///";
    
    /**
     * Tests a full path on the file system; any failure, such as the NullPointerException new File
     * throws for a null name, is swallowed and reported as false.
     */
    public static boolean fileExists(
    		String strFullFileName)
    {
    	boolean bReturn = false;
    	
    	try
    	{
    		File file = new File(strFullFileName);
    		bReturn = file.exists();
    	}
    	catch (Exception e)
    	{
    		
    	}
    	
    	return bReturn;
    }
    
    /**
     * Probes private storage by opening the file with openFileInput and closing it at once; any
     * failure, such as FileNotFoundException for a missing name, yields false.
     */
    public static boolean filePrivateExists(Context context, String strFileName)
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		FileInputStream input = context.openFileInput(strFileName);
    		
    		input.close();
    	}
		catch(Exception e)
		{
			bReturn = false;
		}
    	
    	return bReturn;
    }
    
    /**
     * Reads a whole private file into cData.m_strData, decoded with the platform default charset.
     * An empty file still returns true and leaves m_strData as it was; a missing file or a read
     * error returns false.
     */
    public static boolean readPrivateFile(Context context, String strFileName, MiscUtil.NCString cData)
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		FileInputStream input = context.openFileInput(strFileName);
    		
    		if( input.available() > 0 )
    		{
    			// The buffer is sized from available(), so a 12-byte file gets a 12-byte array.
    			byte[] buffer = new byte[input.available()];
    			
    			input.read(buffer);
    			
    			cData.m_strData = new String(buffer);
    		}
			
			input.close();
    	}
		catch(Exception e)
		{
			bReturn = false;
		}
    	
    	return bReturn;
    }
    
    /**
     * Writes the default-charset bytes of strData in MODE_PRIVATE, which replaces any earlier
     * content instead of appending. try-with-resources closes the stream even when write throws,
     * and a null strData ends in false.
     */
    public static boolean savePrivateFile(Context context, String strFileName, String strData )
    {
    	boolean bReturn = true;
    	
    	try (FileOutputStream out = context.openFileOutput(strFileName, Context.MODE_PRIVATE))
    	{
    		out.write(strData.getBytes());
    	}
    	catch( Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }
    
    /**
     * Returns true whenever deleteFile returns without throwing, including when no file of that
     * name existed, because its boolean result is not read.
     */
    public static boolean deletePrivateFile(Context context, String strFileName)
    {
    	boolean bReturn = false;
    	
    	try
    	{
    		context.deleteFile(strFileName);
    		
    		bReturn = true;
    	}
    	catch(Exception e)
    	{
    		
    	}
    	
    	return bReturn;
    }

    /**
     * Deletes by full path and returns File.delete's result; a missing file gives false without a
     * delete attempt.
     */
    public static boolean deleteFile(String strFullFileName)
    {
    	boolean bReturn = false;
    	
    	try
    	{
    		File file = new File(strFullFileName);
    		
    		if( file.exists() )
    		{
    			bReturn = file.delete();
    		}
    	}
    	catch(Exception e)
    	{
    		
    	}
    	
    	return bReturn;
    }    
    
    /**
     * Same read pattern as readPrivateFile, but from the raw resource nResId; an unknown id throws
     * and gives false.
     */
    public static boolean readRawResource(Context context, int nResId, MiscUtil.NCString cData )
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		InputStream input = context.getResources().openRawResource(nResId);
    		
    		if( input.available() > 0 )
    		{
    			byte[] buffer = new byte[input.available()];
    			
    			input.read(buffer);
    			
    			cData.m_strData = new String(buffer);
    		}
			
			input.close();
    	}
    	catch(Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }
    
    /**
     * Writes text to cDirectory/strFileName, creating the file first when needed. FileOutputStream
     * truncates an existing file, so it ends up holding only strData. The directory itself must
     * already exist, or createNewFile throws and false is returned.
     */
    public static boolean saveFileInDirectory(Context context, File cDirectory, String strFileName, String strData)
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		File file = new File(cDirectory.getPath(),strFileName);
    		
    		if(!file.exists() )
    		{
    			file.createNewFile();
    		}
    		
    		try (FileOutputStream out = new FileOutputStream(file))
    		{
    			out.write(strData.getBytes());
    		}
    	}
    	catch( Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }
    
    /**
     * Byte-array counterpart of saveFileInDirectory, with the same creation and truncation rules.
     */
    public static boolean saveDataInDirectory(Context context, File cDirectory, String strFileName, byte[] byData )
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		File file = new File(cDirectory.getPath(),strFileName);
    		
    		if(!file.exists() )
    		{
    			file.createNewFile();
    		}
    		
    		try (FileOutputStream out = new FileOutputStream(file))
    		{
    			out.write(byData);
    		}
    	}
    	catch( Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }    

    /**
     * Same as saveDataInDirectory, but the target is one full path.
     */
    public static boolean saveDataIntoFile(String strFullFileName, byte[] byData )
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		File file = new File(strFullFileName);
    		
    		if(!file.exists() )
    		{
    			file.createNewFile();
    		}
    		
    		try (FileOutputStream out = new FileOutputStream(file))
    		{
    			out.write(byData);
    		}
    	}
    	catch( Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }    
    
    /**
     * Returns false without touching cData when cDirectory/strFileName does not exist; otherwise
     * reads it the way readPrivateFile does, including keeping m_strData unchanged for an empty
     * file.
     */
    public static boolean readFileInDirectory(Context context, File cDirectory, String strFileName, MiscUtil.NCString cData )
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		File file = new File(cDirectory.getPath(),strFileName);
    		
    		if(!file.exists() )
    		{
    			bReturn = false;
    		}
    		else
    		{
    			FileInputStream input = new FileInputStream(file);
    			
    			if( input.available() > 0 )
    			{
    				byte[] buffer = new byte[input.available()];
    				
    				input.read(buffer);
    				
    				cData.m_strData = new String(buffer);
    			}
    	    		
    			input.close();
    		}
    	}
    	catch(Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }
    
    /**
     * Full-path form of readFileInDirectory.
     */
    public static boolean readFile(String strFullFileName, MiscUtil.NCString cData )
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		File file = new File(strFullFileName);
    		
    		if(!file.exists() )
    		{
    			bReturn = false;
    		}
    		else
    		{
    			FileInputStream input = new FileInputStream(file);
    			
    			if( input.available() > 0 )
    			{
    				byte[] buffer = new byte[input.available()];
    				
    				input.read(buffer);
    				
    				cData.m_strData = new String(buffer);
    			}
    	    		
    			input.close();
    		}
    	}
    	catch(Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }
    
    /**
     * Reads an asset as text into cData. The assets come from Forms2Go.g_cActivity, not from the
     * context argument.
     */
    public static boolean readAssetsFile(Context context, String strSubDirectoryName, String strFileName, MiscUtil.NCString cData )
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		InputStream input = null;
    		
    		// A null or empty subdirectory opens strFileName at the asset root; with subdirectory
    		// forms and name a.xml the path is forms/a.xml.
    		if( strSubDirectoryName != null && strSubDirectoryName.length() > 0 )
    		{
    			input = Forms2Go.g_cActivity.getAssets().open(strSubDirectoryName + File.separator + strFileName);
    		}
    		else
    		{
    			input = Forms2Go.g_cActivity.getAssets().open(strFileName);
    		}
    		
    		if( input.available() > 0 )
    		{
    			byte[] buffer = new byte[input.available()];
    			
    			input.read(buffer);
    			
    			cData.m_strData = new String(buffer);
    		}
			
			input.close();
    	}
    	catch(Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }    
    
    /**
     * Returns the asset's bytes. It returns null both on failure and for an empty asset, so null
     * alone cannot tell a missing asset from an empty one.
     */
    public static byte[] readAssetsFile(Context context,
    								    String strSubDirectoryName,
    								    String strFileName )
    {
    	byte[] buffer = null;
    	
    	try
    	{
    		InputStream input;
    		
    		if( strSubDirectoryName != null && strSubDirectoryName.length() > 0 )
    		{
    			input = Forms2Go.g_cActivity.getAssets().open(strSubDirectoryName + File.separator + strFileName);
    		}
    		else
    		{
    			input = Forms2Go.g_cActivity.getAssets().open(strFileName);
    		}
    		
    		if( input.available() > 0 )
    		{
    			buffer = new byte[input.available()];
    			
    			input.read(buffer);
    		}
			
			input.close();
    	}
    	catch(Exception e)
    	{
    		buffer = null;
    	}
    	
    	return buffer;
    }
    
    /**
     * Copies one asset to cDstDir/strDstShortFileName. Unlike readAssetsFile, the subdirectory is
     * always joined with a separator, even when it is empty. An empty asset returns true without
     * creating the destination.
     */
    public static boolean copyAssetsFile(Context context, 
    									 String strAssetsSubDir,
    									 String strAssetsShortFileName,
    									 File   cDstDir,
    									 String strDstShortFileName)
    {
		boolean bReturn = true;
    	
		try (InputStream input = Forms2Go.g_cActivity.getAssets().open(strAssetsSubDir + File.separator + strAssetsShortFileName))
		{
			if( input.available() > 0 )
			{
				byte[] buffer = new byte[input.available()];
				
				input.read(buffer);
				
				File fileDst = new File(cDstDir.getPath(),strDstShortFileName);
				
				if(!fileDst.exists() )
				{
					fileDst.createNewFile();
				}
				
				try (FileOutputStream out = new FileOutputStream(fileDst))
				{
					out.write(buffer);
				}
			}
		}
		catch(Exception e)
		{
			bReturn = false;
		}
    	
		return bReturn;
    }
    
    /**
     * Copies between two full paths by reading the whole source into memory. A missing source
     * returns false, while an empty source returns true and writes nothing.
     */
    public static boolean copyFile(String strSrcFileName, String strDstFileName)
    {
    	boolean bReturn = true;
    	
    	try 
        { 
    		File fileSrc = new File(strSrcFileName);
    		
    		if( fileSrc != null && fileSrc.exists() )
    		{
	    		try (FileInputStream input = new FileInputStream(fileSrc))
	    		{
	    		 if( input.available() > 0 )
	    		{
	    			byte[] buffer = new byte[input.available()];
	    			 
	    			input.read(buffer); 
	    					    			
	    			File fileDst = new File(strDstFileName); 
		    				
		    		if(!fileDst.exists() )
		    		{
		    			fileDst.createNewFile();
		    		}
		    				    						    		
						    		
		    		try (FileOutputStream out = new FileOutputStream(fileDst))
		    		{
		    			out.write(buffer);
		    		}
	    			
	    		 }
	    		}
    		}
    		else
    		{
    			bReturn = false;
    		}
        } 
        catch(Exception e) 
        {
    				bReturn = false;
        }
    	
    	return bReturn;
    }
    
    /**
     * Returns the text after the last dot: report.v2.pdf gives pdf, a name ending in a dot gives
     * an empty string, and a name with no dot also gives an empty string. A null name throws,
     * since nothing here catches.
     */
    public static String getFileExtension(String strFileName)
    {
    	String strExt = "";
    	int nPos = strFileName.lastIndexOf(".");
    	
    	if(nPos != -1)
    	{
    		strExt = strFileName.substring(nPos+1);
    	}
    	
    	return strExt;
    }
    
    /**
     * Counts an entry as a directory when opening it as a stream throws, or when it opens with
     * nothing available. An empty file is therefore also reported as a directory.
     */
    public static boolean isAssetsDirectory(Context context,
    		                                String strAssetsSubDir,
    		                                String strAssetsShortName )
    {
    	boolean bDirectory;
    	
    	try
	 	{
	 		InputStream input = Forms2Go.g_cActivity.getAssets().open(strAssetsSubDir + File.separator + strAssetsShortName);
	 		
	 		if( input.available() > 0 )
	 		{
	 			bDirectory = false;
	 		}
	 		else
	 		{
	 			bDirectory = true;
	 		}
			
			input.close();
		}
		catch(Exception e)
		{
			bDirectory = true;
		}
    	
    	return bDirectory;
    }
    
    /**
     * Mirrors an asset directory into strDstSubDir, creating it when needed. It copies each file
     * entry and recurses into each directory entry, with both paths extended by the entry name.
     * The per-entry results are not checked, so true means only that listing and iteration did not
     * throw. A path with no entries copies nothing and returns true.
     */
    public static boolean copyAssetsSubDirectory(Context context,
    		                                     String strAssetsSubDir,
    		                                     String strDstSubDir )
    {
		boolean bReturn = true;
    	
		try
		{
			String[] listResourceFiles = Forms2Go.g_cActivity.getAssets().list(strAssetsSubDir);
			
			if( listResourceFiles != null && listResourceFiles.length > 0 )
			{
			 	File dstSubDir = new File(strDstSubDir);
			 			
	    		// list() returns null when the path is missing or is not a directory, so mkdirs is
	    		// tried in both cases.
	    		if( !dstSubDir.exists() || dstSubDir.list() == null ) 
			 	{
	    			dstSubDir.mkdirs();
			 	}
			 	
			 	// Iterate over list of all entries in the subdirectory
			 	for( int i = 0; i < listResourceFiles.length; i++ )
			 	{
			 		String strFoundFileName = listResourceFiles[i];	
			 		
			 		if(!isAssetsDirectory(Forms2Go.g_cActivity, strAssetsSubDir, strFoundFileName) )
			 		{
			 			copyAssetsFile(Forms2Go.g_cActivity, strAssetsSubDir, strFoundFileName, dstSubDir, strFoundFileName);
			 		}
			 		else
			 		{
			 			// For entry img under forms copied to /data/x, the recursion copies
			 			// forms/img into /data/x/img.
			 			copyAssetsSubDirectory(Forms2Go.g_cActivity, strAssetsSubDir + File.separator + strFoundFileName, dstSubDir.getPath() + File.separator + strFoundFileName);
			 		}
			 	}
			}
			
			return bReturn;
		}
		catch(Exception e)
		{
			bReturn = false;
		}
    	
		return bReturn;
    }
    
    /**
     * Replaces the part after the last dot, or appends an extension when there is no dot: a.html
     * with pdf gives a.pdf, and notes gives notes.pdf. A null name throws inside the try, and the
     * empty string is returned.
     */
    public static String changeFileExtension(String strOriginalFileName, String strNewExt)
 	{
 		String strNewFileName = "";
 		
 		try
 		{
	 		int nPos = strOriginalFileName.lastIndexOf(".");
	 		
	 		if( nPos != -1 )
	 		{
	 			strNewFileName = strOriginalFileName.substring(0, nPos) + "." + strNewExt;
	 		}
	 		else
	 		{
	 			strNewFileName = strOriginalFileName + "." + strNewExt;
	 		}
 		}
 		catch(Exception e)
 		{
 		}
 		
 		return strNewFileName;
 	}
    
    /**
     * Returns true only when the asset opens and has bytes available, so an empty asset counts as
     * missing.
     */
    public static boolean assetsFileExists(Context context, String strSubDirectoryName, String strFileName )
    {
    	boolean bReturn = true;
    	
    	try
    	{
    		InputStream input = null;
    		
    		if( strSubDirectoryName != null && strSubDirectoryName.length() > 0 )
    		{
    			input = Forms2Go.g_cActivity.getAssets().open(strSubDirectoryName + File.separator + strFileName);
    		}
    		else
    		{
    			input = Forms2Go.g_cActivity.getAssets().open(strFileName);
    		}
    		
    		if( input.available() > 0 )
    		{
    			bReturn = true;
    		}
    		else
    		{
    			bReturn = false;
    		}
			
			input.close();
    	}
    	catch(Exception e)
    	{
    		bReturn = false;
    	}
    	
    	return bReturn;
    }
}
