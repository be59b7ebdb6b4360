/*
 * Extracts a zip archive into a directory and builds a zip archive from a list of files, and each
 * method returns false if any exception occurs. Extraction writes each entry to the output
 * directory joined with the entry name and adds each written path to the caller's list. Zipping
 * reads each file through FileUtil and stores it under its last path segment.
 */
package com.eltedor.ftg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil
{
	public boolean UnZipFile(String strZipFileName, String strOutDirectory, ArrayList<String> alFileNames)
	{
		return performUnZipFile(strZipFileName, strOutDirectory, alFileNames);
	}
	public boolean ZipFiles(ArrayList<String> alFileNames, String strZipFileName)
	{
		return performZipFiles(alFileNames,strZipFileName);
	}
	private boolean performUnZipFile(String strZipFileName, String strOutDirectory, ArrayList<String> alFileNames)
	{
		boolean bReturn = true;

		// The archive is closed however the reading ends.
		try (FileInputStream fis = new FileInputStream(strZipFileName);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis)))
		{
			ZipEntry ze = null;
			// The trailing separator stops a sibling such as /data/out2 from passing the prefix
			// check for /data/out. For example, the entry ../a.txt resolves to /data/a.txt and is
			// skipped.
			String strOutDirCanonical = new File(String.valueOf(strOutDirectory)).getCanonicalPath() + File.separator;

			while((ze = zis.getNextEntry()) != null)
			{
				String strOutputFileName = strOutDirectory + File.separator + ze.getName();

				// Skip entries that would be written outside the output directory
				if(!new File(strOutputFileName).getCanonicalPath().startsWith(strOutDirCanonical))
				{
					continue;
				}

				byte[] data = new byte[2048];
				int count;

				// A directory entry, or an entry whose parent directory does not exist, makes
				// FileOutputStream throw. This ends the whole extraction with false, and files
				// already written stay on disk.
				try (FileOutputStream fos = new FileOutputStream(strOutputFileName);
					BufferedOutputStream dest = new BufferedOutputStream(fos, 2048))
				{
		        	while((count = zis.read(data, 0, 2048)) != -1)
		        	{
		        		dest.write(data, 0, count);
		        	}

		        	dest.flush();
				}

				if(alFileNames != null)
				{
					alFileNames.add(strOutputFileName);
				}
			}
		}
		catch(Exception e){bReturn = false;}

		return bReturn;
	}
	private boolean performZipFiles(ArrayList<String> alFileNames, String strZipFileName)
	{
		boolean bReturn = true;
		// Closing finishes the archive and also closes fos, however the writing ends.
		try (FileOutputStream fos = new FileOutputStream(strZipFileName);
			ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos)))
		{
			String fullFileName;
			String shortFileName;
			for (int i = 0; i < alFileNames.size(); i++)
			{
				fullFileName = alFileNames.get(i);
				MiscUtil.NCString cData = new MiscUtil.NCString();
				// Files that readFile cannot read are left out and the archive is still built.
				if(FileUtil.readFile(fullFileName, cData))
				{
					byte[] bytes = cData.m_strData.getBytes();
					int nPos = fullFileName.lastIndexOf(File.separator);
					if (nPos != -1)
						shortFileName = fullFileName.substring((nPos + File.separator.length()));
					else
						shortFileName = fullFileName;

					// Two inputs with the same name in different directories give the same entry
					// name, which ZipOutputStream rejects with an exception, so the method returns
					// false.
					ZipEntry entry = new ZipEntry(shortFileName);
					zos.putNextEntry(entry);
					zos.write(bytes);
					zos.closeEntry();
				}
			}
		}
		catch(Exception e){bReturn = false;}

		return bReturn;
	}
}
