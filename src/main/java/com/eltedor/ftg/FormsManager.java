/*
 * Keeps form templates and their files in an app-private forms directory and records each template
 * in the global database. `installForms` copies bundled asset templates, their preview images and
 * supporting assets into that directory. Each template is stored as `<UUID>.html`, and one is
 * skipped when the database already holds a same or newer version whose file still exists. Package
 * files are unzipped into the external cache directory, installed the same way (optionally with
 * form data), and then the extracted files are deleted. Export works the other way: it stages a
 * template's HTML, its XML definition and a form's data in the cache and zips them. Most methods
 * catch and drop exceptions, so failures show up as false or empty-string results.
 */
package com.eltedor.ftg;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One instance holds the directory handles resolved at construction. Every file operation below is
 * relative to them, so the constructor must run after `Forms2Go.g_cActivity` is set.
 */
public class FormsManager
{
    /**
     * Passed to `Context.getDir`, which returns a private per-app directory derived from this name
     * and creates it if needed.
     */
    public static final String FORMS_DIRECTORY_NAME = "forms";
    /**
     * Assets subfolder that holds the bundled templates, their XML definitions, preview images and
     * any supporting files or subdirectories.
     */
    public static final String FORMS_TEMPLATES_DIRECTORY_NAME = "forms_templates";
    /**
     * Folder under the external storage root. `performImportForms` scans its top level for package
     * files.
     */
    public static final String APP_EXTERNAL_DIRECTORY = "Forms-2-Go";
    /**
     * Subfolder of the external folder used as the staging area for unzipping packages and
     * building export archives.
     */
    public static final String APP_CACHE_SUBDIRECTORY = "cache";
    /**
     * Extensions are compared case-insensitively by the `is...File` helpers, so "HTML" and "html"
     * are both template files.
     */
    public static final String EXT_FORM_TEMPLATE_FILE = "html";
    public static final String EXT_FORM_DEFINITION_FILE = "xml";
    public static final String EXT_FORM_DATA_FILE = "data";
    public static final String EXT_FORM_PACKAGE_FILE = "f2g";
    public static final String EXT_FORM_IMAGE_FILE = "png";
    public static final String EXT_FORM_EXCHANGE_FILE = "f2gx";
    
    /**
     * Destination of every installed file. It stays null if `getDir` threw, and later methods then
     * fail inside their own catch blocks.
     */
    File m_dirForms;
    /**
     * Set by `checkExternalStorage`: true once the storage is mounted, false if it is unmounted or
     * creating the folders threw.
     */
    boolean m_bExternalStorageExists;
    /**
     * Null when external storage isn't mounted. `performImportForms` checks for that, but the
     * package import and export paths use the cache directory directly and end in their catch
     * blocks.
     */
    File m_dirAppExternal;
    File m_dirCacheExternal;
    
    /**
    * creates an FormsManager object
    */
    public FormsManager()
    {
        // Any exception leaves the fields at their defaults and is swallowed, so construction
        // itself never fails.
        try
        {
            m_dirForms = Forms2Go.g_cActivity.getDir(FORMS_DIRECTORY_NAME, Context.MODE_PRIVATE);
            // Runs only after `getDir` succeeded; if `getDir` throws, the external directories are
            // never resolved.
            checkExternalStorage();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * The order is fixed: supporting files first, then templates, then the calendar script, which
     * is chosen from files the first step copied in.
     */
    public void installForms()
    {
        try
        {
            // `list()` returns null when the path isn't a readable directory, so that case is also
            // treated as missing and `mkdirs` is tried.
            if (!m_dirForms.exists() || m_dirForms.list() == null)
            {
                m_dirForms.mkdirs();
            }

            copySupportingFiles();
            
            //install all form templates first
            String[] strFoundFiles;
            
            // `AssetManager.list` returns the entry names directly under the templates folder, not
            // full paths.
            strFoundFiles = Forms2Go.g_cActivity.getAssets().list(FORMS_TEMPLATES_DIRECTORY_NAME);
            if (strFoundFiles != null && strFoundFiles.length > 0)
            {
                for (int i = 0; i < strFoundFiles.length; i++)
                {
                    String strFoundFileName = strFoundFiles[i]; 
                    // Only `.html` entries start an install; each one finds its own `.xml`
                    // definition by name inside `installTemplateForm`.
                    if (isFormTemplateFile(strFoundFileName))
                    {
                        installTemplateForm(strFoundFileName);
                    }
                }
            }
            
            // Reads `calendar_us.js` or `calendar_eu.js` from the forms directory, so it depends
            // on `copySupportingFiles` having already run.
            setCalendarBasedOnLocale();
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Removes installed files only; the template rows in the database are not touched here.
     */
    public void deleteAllForms()
    {
        try
        {
            if (m_dirForms.exists())
            {
                // Only top-level entries are listed; whether subdirectories are removed depends on
                // `FileUtil.deleteFile`.
                removeAllForms();
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Returns "" for an unknown UUID or on any error, never null.
     */
    public String getFormTemplateFileName(String strTemplateUUID)
    {
        return performGetFormTemplateFileName(strTemplateUUID);
    }
    
    /**
     * The name is resolved against the forms directory; "" comes back when the file can't be read.
     */
    public String readFormLayoutHtml(String strFormTemplateFileName)
    {
        return performReadFormLayoutHtml(strFormTemplateFileName);
    }

    
    /**
     * These getters return the handles as they are, so callers get null when external storage
     * wasn't mounted at construction.
     */
    public File getAppExternalDirectory()
    {
        return m_dirAppExternal;
    }
    
    public File getCacheDirectory()
    {
        return m_dirCacheExternal;
    }
    
    /**
     * True when at least one package from the external folder was imported.
     */
    public boolean importForms()
    {
        return performImportForms();
    }
    
    /**
     * A template may be deleted only while no client forms refer to its UUID.
     */
    public boolean canDeleteThisFormTemplate(FormTemplateInfo cFormTemplateInfo)
    {
        return processCanDeleteThisFormTemplate(cFormTemplateInfo);
    }
    
    public boolean deleteFormTemplate(FormTemplateInfo cFormTemplateInfo)
    {
        return processDeleteFormTemplate(cFormTemplateInfo);
    }
    
    /**
     * Unlike `importForms`, this also imports `.data` files from the package and reports progress
     * text through `cMessageData` when it is non-null.
     */
    public boolean importFormPackageFileAndData(File cFileDirectory, String strFileName, MiscUtil.NCString cMessageData)
    {
        return processImportFormPackageFileAndData(cFileDirectory, strFileName, cMessageData);
    }
    
    /**
     * `strFileName` is used as given, so the caller supplies any extension.
     */
    public boolean exportF2GXdata(FormData cFormData, File cFolder, String strFileName)
    {
        return processExportF2GXdata(cFormData, cFolder, strFileName);
    }
    
    public String getTemplateXmlDefinition(FormData cFormData)
    {
        return performGetTemplateXmlDefinition(cFormData);
    }
    
    public File getFormsDirectory()
    {
        return m_dirForms;
    }


    /**
     * Each entry is deleted by building its full path from the forms directory and the bare name
     * that `list()` returns.
     */
    private void removeAllForms()
    {
        String strFoundFiles[];
        strFoundFiles = m_dirForms.list();
        if (strFoundFiles != null && strFoundFiles.length > 0)
        {
            for (int i = 0; i < strFoundFiles.length; i++)
            {
                FileUtil.deleteFile(m_dirForms.getPath() + File.separator + strFoundFiles[i]);
            }
        }
    }
    
    /**
     * Returns true only when the template was actually copied and recorded; a skip because the
     * installed version is the same or newer returns false.
     */
    private boolean installTemplateForm(String strTemplateShortFileName)
    {
        boolean bReturn = false;
        String strDstShortFileName;
        String strDefShortFileName;
        int nPos;
        
        try
        {
            //calculate the name of the definition file name
            nPos = strTemplateShortFileName.lastIndexOf(".");
            // The definition shares the template's base name; for example "invoice.html" gives
            // "invoice.xml", and a name without a dot just gets ".xml" appended.
            if (nPos != -1)
            {
                strDefShortFileName = strTemplateShortFileName.substring(0, nPos);
                strDefShortFileName+= ".";
                strDefShortFileName+= EXT_FORM_DEFINITION_FILE;
            }
            else
            {
                strDefShortFileName = strTemplateShortFileName;
                strDefShortFileName+= ".";
                strDefShortFileName+= EXT_FORM_DEFINITION_FILE;
            }
            
            // install only form templates that are newer than already installed;
            // create file object for the definition file
            MiscUtil.NCString cData = new MiscUtil.NCString();
            // The definition is read straight from assets. Without it the template is not
            // installed, because the UUID and version come only from this file.
            if (!FileUtil.readAssetsFile(Forms2Go.g_cActivity, FORMS_TEMPLATES_DIRECTORY_NAME, strDefShortFileName, cData))
            {
                bReturn = false;
            }
            else
            {
                //parse data
                FormTemplateInfo formTemplateInfo = new FormTemplateInfo();
                // From here on, the UUID parsed from the definition identifies the template, not
                // the asset file name.
                formTemplateInfo.parseDefinitionFileData(cData.m_strData);
                //check existing definition in db
                String strImageShortFileName;
                String strDstImageShortFileName;
                boolean bCopy = true;
                // The stored name is always `<UUID>.html`, so two assets whose definitions share a
                // UUID write to the same file, and the later one wins when it is newer.
                strDstShortFileName = formTemplateInfo.getUUID();
                strDstShortFileName+= ".";
                strDstShortFileName+= EXT_FORM_TEMPLATE_FILE;
                File destFormFile = new File(m_dirForms, strDstShortFileName);
                
                FormTemplateInfo dbFormTemplateInfo = Forms2Go.g_db.readFormTemplateInfo(formTemplateInfo.getUUID());
                // A database row alone does not prevent a reinstall; the file must also still be
                // on disk.
                if (dbFormTemplateInfo != null)
                {
                    //compare version numbers before install; also check that the file still exists
                    if (dbFormTemplateInfo.getVersion().compareTo(formTemplateInfo.getVersion()) >= 0 && destFormFile.exists())
                    {
                        //we have same or newer version
                        bCopy = false;
                    }
                }
                
                if (bCopy)
                {
                    //copy form template file to destination
                    if (!FileUtil.copyAssetsFile(Forms2Go.g_cActivity, FORMS_TEMPLATES_DIRECTORY_NAME, strTemplateShortFileName, m_dirForms, strDstShortFileName))
                    {
                        bReturn = false;
                    }
                    else 
                    {
                        //just update or create new form template info
                        formTemplateInfo.setFileName(strDstShortFileName);
                        // Marks the template as built-in, in contrast to `FORM_TEMPLATE_IMPORTED`
                        // for package installs.
                        formTemplateInfo.setOriginatedType(FormTemplateInfo.FORM_TEMPLATE_BUILDIN); //installed from assets
                        formTemplateInfo.setVisible(true);
                        // A null row from the earlier lookup means first install (insert);
                        // otherwise the existing row is overwritten with the new definition's
                        // data.
                        if (dbFormTemplateInfo == null)
                        {
                            Forms2Go.g_db.insertFormTemplateInfo(formTemplateInfo);
                        }
                        else 
                        {
                            Forms2Go.g_db.updateFormTemplateInfo(formTemplateInfo);
                        }
                        //copy image
                        strImageShortFileName = FileUtil.changeFileExtension(strTemplateShortFileName, EXT_FORM_IMAGE_FILE);
                        if (FileUtil.assetsFileExists(Forms2Go.g_cActivity, FORMS_TEMPLATES_DIRECTORY_NAME, strImageShortFileName))
                        {
                            strDstImageShortFileName = formTemplateInfo.getUUID() + "." + EXT_FORM_IMAGE_FILE;
                            FileUtil.copyAssetsFile(Forms2Go.g_cActivity, FORMS_TEMPLATES_DIRECTORY_NAME, strImageShortFileName, m_dirForms, strDstImageShortFileName);
                        }
                            
                        // Set whether or not an image existed or copied; only the template file
                        // copy decides success.
                        bReturn = true;
                    }
                }
            }       
        }
        catch (Exception e)
        {
        }
        
        return bReturn;
    }
    
    /**
     * Returns false only when an exception was thrown; failures reported by the individual copy
     * helpers don't change the result.
     */
    private boolean copySupportingFiles()
    {
        boolean bReturn = false;
        
        try
        {
            //copy all the other files (except form templates and definitions) to the forms directory
            String[] strFoundFiles;
            String strSrcDirectory;
            String strDstDirectory;
            
            bReturn = true;
            strSrcDirectory = FORMS_TEMPLATES_DIRECTORY_NAME;
            strFoundFiles = Forms2Go.g_cActivity.getAssets().list(strSrcDirectory);
            if (strFoundFiles != null && strFoundFiles.length > 0)
            {
                for (int i = 0; i < strFoundFiles.length; i++)
                {
                    String strFoundFileName = strFoundFiles[i]; 
                    // Skips `.html` and `.xml` entries because templates and definitions are
                    // installed under UUID names by `installTemplateForm`, not under their asset
                    // names.
                    if (!isFormTemplateFile(strFoundFileName) && !isFormDefinitionFile(strFoundFileName))
                    {
                        // Plain files land directly in the forms directory under the same name;
                        // asset subdirectories keep their relative name and are copied through
                        // `copyAssetsSubDirectory`.
                        if (!FileUtil.isAssetsDirectory(Forms2Go.g_cActivity, strSrcDirectory, strFoundFileName))
                        {
                            FileUtil.copyAssetsFile(Forms2Go.g_cActivity, strSrcDirectory, strFoundFileName, 
                                        m_dirForms, strFoundFileName);
                        }
                        else
                        {
                            strDstDirectory = m_dirForms.getPath() + File.separator +  strFoundFileName;
                            FileUtil.copyAssetsSubDirectory(Forms2Go.g_cActivity, 
                                        strSrcDirectory + File.separator + strFoundFileName, 
                                        strDstDirectory);
                        }
                    }  
                }
            }   
        }
        catch (Exception e)
        {
            bReturn = false;
        }

        return bReturn;
    }
    
    /**
     * Used by export to find the installed HTML file for a form's template UUID.
     */
    private String performGetFormTemplateFileName(String strTemplateUUID)
    {
        String strFormTemplateFileName = "";
        
        try
        {
            //read form template info data from db
            FormTemplateInfo cFormTemplateInfo = Forms2Go.g_db.readFormTemplateInfo(strTemplateUUID);
            if (cFormTemplateInfo != null)
            {
                strFormTemplateFileName = cFormTemplateInfo.getFileName();          
            }
        }
        catch (Exception e)
        {
        }
        
        return strFormTemplateFileName;
    }
    
    private String performReadFormLayoutHtml(String strFormTemplateFileName)
    {
        String strLayout = "";
        
        try
        {
            MiscUtil.NCString cDefLayout = new MiscUtil.NCString();
            // The name is resolved inside `m_dirForms`, so only files stored there can be read
            // this way.
            if (FileUtil.readFileInDirectory(Forms2Go.g_cActivity, m_dirForms, strFormTemplateFileName, cDefLayout))
            {
                strLayout = cDefLayout.m_strData;
            }
        }
        catch (Exception e)
        {
        }
        
        return strLayout;
    }

    private void checkExternalStorage()
    {
        // `MEDIA_MOUNTED` is the state in which external storage is readable and writable; every
        // other state clears both directory fields.
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state))
        {
            m_bExternalStorageExists = true;
            try
            {
                File pathExternalRoot = Environment.getExternalStorageDirectory();
                m_dirAppExternal = new File(pathExternalRoot, APP_EXTERNAL_DIRECTORY);
                if (!m_dirAppExternal.exists())
                {
                    // The result of `mkdirs` isn't checked, so the field can point to a folder
                    // that doesn't exist.
                    m_dirAppExternal.mkdirs();
                }
                m_dirCacheExternal = new File(m_dirAppExternal, APP_CACHE_SUBDIRECTORY);
                if (!m_dirCacheExternal.exists())
                {
                    m_dirCacheExternal.mkdirs();
                }
            }
            catch (Exception e)
            {
                // The flag is cleared, but whichever directory fields were already assigned keep
                // their values.
                m_bExternalStorageExists = false;
            }
        }
        else
        {
            m_bExternalStorageExists = false;
            m_dirAppExternal = null;
            m_dirCacheExternal = null;
        }
    }
    
    /**
     * Returns true when any package imported; one failed package doesn't stop the others from
     * being tried.
     */
    private boolean performImportForms()
    {
        boolean bImported = false;
        
        try
        {
            // A null or missing external folder returns false without scanning.
            if (m_dirAppExternal != null && m_dirAppExternal.exists())
            {
                String strFoundFiles[];
                strFoundFiles = m_dirAppExternal.list();
                if (strFoundFiles != null && strFoundFiles.length > 0)
                {
                    for (int i = 0; i < strFoundFiles.length; i++)
                    {
                        String strFoundFileName = strFoundFiles[i];
                        // Only top-level entries with the package extension are considered;
                        // subfolders are not searched.
                        if (isFormPackageFile(strFoundFileName))
                        {
                            if (importFormPackage(m_dirAppExternal, strFoundFileName))
                            {
                                bImported = true;

                                //need to delete file from external import dir
                                String strFullFileName = m_dirAppExternal.getPath() + File.separator + strFoundFileName;
                                // Only successfully imported packages are deleted, so failed ones
                                // stay in the folder and are tried again on the next call.
                                FileUtil.deleteFile(strFullFileName);
                            }
                        }
                    }
                }
            }
            else
            {
                bImported = false;
            }
        }
        catch (Exception e)
        {
        }
        
        return bImported;
    }
    
    /**
     * Returns true when at least one template from the package was copied and recorded, and the
     * loop was not stopped by a failed copy.
     */
    private boolean importFormPackage(File cSrcDir, String strSrcPackageFileName)
    {
        boolean bReturn = false;
        String strDstShortFileName;
        
        try
        {
            ArrayList<String> alFileNames = new ArrayList<String>();
            
            //extract all files from the package into the external cache directory
            ZipUtil cZipUtil = new ZipUtil();
            String strZipFileName = cSrcDir.getPath() + File.separator + strSrcPackageFileName;
            // `alFileNames` receives the extracted entries as paths that are later passed directly
            // to `readFile`, `copyFile` and `deleteFile`.
            cZipUtil.UnZipFile(strZipFileName, m_dirCacheExternal.getPath(), alFileNames);
            // An empty list means nothing was extracted, so nothing is installed and there is
            // nothing to clean up.
            if (alFileNames == null || alFileNames.size() == 0)
            {
                bReturn = false;
            }
            else
            {
                String strTemplateFileName;
                String strDefinitionFileName;
                String templateUUID = "";
                int nPos;
                
                // install first form template files and importing info in many of them
                for (int i = 0; i < alFileNames.size(); i++)
                {
                    strTemplateFileName = alFileNames.get(i); 
                    if (isFormTemplateFile(strTemplateFileName))
                    {
                        //calculate the name of the definition file name
                        nPos = strTemplateFileName.lastIndexOf(".");
                        if (nPos != -1)
                        {
                            strDefinitionFileName = strTemplateFileName.substring(0, nPos);
                            strDefinitionFileName+= ".";
                            strDefinitionFileName+= EXT_FORM_DEFINITION_FILE;
                        }
                        else
                        {
                            strDefinitionFileName = strTemplateFileName;
                            strDefinitionFileName+= ".";
                            strDefinitionFileName+= EXT_FORM_DEFINITION_FILE;
                        }
                        
                        //check for corresponding definition file
                        int ii;
                        boolean bDefinitionFileFound = false;
                        // The definition must appear in the extracted list (case-insensitive
                        // match) before it is read; without one the template is skipped.
                        for (ii = 0; ii < alFileNames.size(); ii++)
                        {
                            if (alFileNames.get(ii).compareToIgnoreCase(strDefinitionFileName) == 0)
                            {
                                bDefinitionFileFound = true;
                                break;
                            }
                        }
                        if (!bDefinitionFileFound)
                        {
                            continue;
                        }
                        
                        // install only form templates that are newer than already installed;
                        // create file object for the definition file
                        MiscUtil.NCString cData = new MiscUtil.NCString();
                        if (!FileUtil.readFile(strDefinitionFileName, cData))
                        {
                            continue;
                        }
                        
                        //parse data
                        FormTemplateInfo formTemplateInfo = new FormTemplateInfo();
                        formTemplateInfo.parseDefinitionFileData(cData.m_strData);
                        //check existing definition in db
                        String strDstImageShortFileName;
                        String strImageFileName;
                        strDstShortFileName = formTemplateInfo.getUUID();
                        strDstShortFileName+= ".";
                        strDstShortFileName+= EXT_FORM_TEMPLATE_FILE;
                        File destPackageFormTemplateFile = new File(m_dirForms, strDstShortFileName);
                        // The UUID comes from package content, so the target path is checked by
                        // canonical form. A UUID such as "../x" would resolve outside the forms
                        // directory, and that template is skipped.
                        if (!isInsideFormsDirectory(destPackageFormTemplateFile))
                        {
                            continue;
                        }
                        FormTemplateInfo dbFormTemplateInfo = Forms2Go.g_db.readFormTemplateInfo(formTemplateInfo.getUUID());
                        if (dbFormTemplateInfo != null)
                        {
                            //compare version numbers before install; also check that the file still exists
                            if (dbFormTemplateInfo.getVersion().compareTo(formTemplateInfo.getVersion()) >= 0 && destPackageFormTemplateFile.exists())
                            {
                                //we have same or newer version; the package's other templates may still be new
                                continue;
                            }
                        }

                        //copy form template file to destination
                        if (!FileUtil.copyFile(strTemplateFileName, destPackageFormTemplateFile.getPath()))
                        {
                            //this is severe fail; the extracted files are still removed below
                            bReturn = false;
                            break;
                        }
                        
                        //just update or create new form template info
                        formTemplateInfo.setFileName(strDstShortFileName);
                        formTemplateInfo.setOriginatedType(FormTemplateInfo.FORM_TEMPLATE_IMPORTED); //package origin
                        formTemplateInfo.setVisible(true);
                        if (dbFormTemplateInfo == null)
                        {
                            Forms2Go.g_db.insertFormTemplateInfo(formTemplateInfo);
                        }
                        else 
                        {
                            Forms2Go.g_db.updateFormTemplateInfo(formTemplateInfo);
                        }

                        //copy image if exists
                        strImageFileName = FileUtil.changeFileExtension(strTemplateFileName, EXT_FORM_IMAGE_FILE);
                        // The image is optional and is looked up next to the extracted template
                        // under the same base name.
                        if (FileUtil.fileExists(strImageFileName))
                        {
                            strDstImageShortFileName = formTemplateInfo.getUUID() + "." + EXT_FORM_IMAGE_FILE;
                            File destPackageImageFormTemplateFile = new File(m_dirForms, strDstImageShortFileName);
                            FileUtil.copyFile(strImageFileName, destPackageImageFormTemplateFile.getPath());
                        }
                        
                        bReturn = true;
                        // Holds the UUID of the last template installed. Only files whose names
                        // start with this UUID count as supporting files below.
                        templateUUID = formTemplateInfo.getUUID();
                    } 
                }
                
                // also copy other supporting files
                if (bReturn && templateUUID.length() > 0)
                {
                    for (int i = 0; i < alFileNames.size(); i++)
                    {
                        strTemplateFileName = alFileNames.get(i);
                        // Takes the last backslash or slash, whichever comes later, so both
                        // separator styles are handled; -1 means the name has no directory part.
                        nPos = Math.max(strTemplateFileName.lastIndexOf("\\"), strTemplateFileName.lastIndexOf("/"));
                        String strShortTemplateFileName;
                        
                        if (nPos != -1)
                        {
                            strShortTemplateFileName = strTemplateFileName.substring(nPos + 1);
                        }
                        else
                        {
                            strShortTemplateFileName = strTemplateFileName;
                        }
                        
                        // Prefix match on the bare name; for example, with UUID "abc1", both
                        // "abc1.html" and "abc1_logo.png" match, so the template and image are
                        // copied again too.
                        if ( strShortTemplateFileName.startsWith(templateUUID) )
                        {
                            strDstShortFileName = strShortTemplateFileName;
                            File destPackageFormOtherFile = new File(m_dirForms, strDstShortFileName);
                            
                            // Any existing file of that name is removed first, so the package copy
                            // replaces it.
                            if (FileUtil.fileExists(destPackageFormOtherFile.getPath()))
                            {
                                FileUtil.deleteFile(destPackageFormOtherFile.getPath());
                            }
                            FileUtil.copyFile(strTemplateFileName, destPackageFormOtherFile.getPath());
                        }   
                    }
                }
                
                
                //delete all extracted files from the cache
                if (alFileNames.size() > 0)
                {
                    for (int i = 0; i < alFileNames.size(); i++)
                    {
                        FileUtil.deleteFile(alFileNames.get(i));
                    }
                }
            }
            
        }
        catch (Exception e)
        {
        }
        
        return bReturn;
    }
    
    /**
     * Appending the separator means a sibling such as "forms2/x" does not pass for "forms/", and
     * the forms directory itself doesn't count as inside.
     */
    private boolean isInsideFormsDirectory(File cFile)
    {
        try
        {
            String strBase = m_dirForms.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." and symbolic links before the comparison, so
            // "forms/../x" is compared as its real location.
            return cFile.getCanonicalPath().startsWith(strBase);
        }
        catch (IOException e)
        {
            // If the canonical path can't be resolved, the file is treated as outside and the
            // template is skipped.
            return false;
        }
    }
    
    /**
     * Case-insensitive comparison: "Report.HTML" counts as a template file. The helpers below
     * differ only in the extension constant.
     */
    private boolean isFormTemplateFile(String strFileName)
    {
        boolean bReturn = false;
        String strExtension = FileUtil.getFileExtension(strFileName);
        if ( strExtension.compareToIgnoreCase(EXT_FORM_TEMPLATE_FILE) == 0)
        {
            bReturn = true;
        }
        return bReturn;
    }
    
    private boolean isFormDefinitionFile(String strFileName)
    {
        boolean bReturn = false;
        String strExtension = FileUtil.getFileExtension(strFileName);
        if ( strExtension.compareToIgnoreCase(EXT_FORM_DEFINITION_FILE) == 0)
        {
            bReturn = true;
        }
        return bReturn;
    }
    
    private boolean isFormDataFile(String strFileName)
    {
        boolean bReturn = false;
        String strExtension = FileUtil.getFileExtension(strFileName);
        if ( strExtension.compareToIgnoreCase(EXT_FORM_DATA_FILE) == 0)
        {
            bReturn = true;
        }
        return bReturn;
    }
    
    private boolean isFormPackageFile(String strFileName)
    {
        boolean bReturn = false;
        String strExtension = FileUtil.getFileExtension(strFileName);
        if ( strExtension.compareToIgnoreCase(EXT_FORM_PACKAGE_FILE) == 0)
        {
            bReturn = true;
        }
        return bReturn;
    }
    
    private boolean isFormImageFile(String strFileName)
    {
        boolean bReturn = false;
        String strExtension = FileUtil.getFileExtension(strFileName);
        if ( strExtension.compareToIgnoreCase(EXT_FORM_IMAGE_FILE) == 0)
        {
            bReturn = true;
        }
        return bReturn;
    }
    
    /**
     * No catch here, so a database exception reaches the caller.
     */
    private boolean processCanDeleteThisFormTemplate(FormTemplateInfo cFormTemplateInfo)
    {
        boolean bCanDelete = false;
        int nFormsQuant = Forms2Go.g_db.findClientFormsQuantForTemplate(cFormTemplateInfo.getUUID());
        // Only an exact count of zero allows deletion; any form still using the template blocks
        // it.
        if (nFormsQuant == 0)
        {
            bCanDelete = true;
        }
        
        return bCanDelete;
    }
    
    private boolean processDeleteFormTemplate(FormTemplateInfo cFormTemplateInfo)
    {
        boolean bReturn = false;
        
        // A null argument returns false before any database or file access.
        if (cFormTemplateInfo == null)
        {
            bReturn = false;
        }
        else
        {        
            try
            {
                // The database row goes first; the file is touched only if that deletion reports
                // success.
                if (Forms2Go.g_db.deleteFormTemplateInfo(cFormTemplateInfo))
                {
                    // delete the form template file
                    String strFormFileName = m_dirForms.getPath() + File.separator +  cFormTemplateInfo.getFileName();
                    File fileForm = new File(strFormFileName);
                    if (fileForm.exists())
                    {
                        fileForm.delete();
                        bReturn = true;
                    }
                    // True once the database row is gone, whether or not a file was found and
                    // deleted.
                    bReturn = true;
                }
            }
            catch (Exception e)
            {
            }
        }
        
        return bReturn;
    }
    
    /**
     * Follows `importFormPackage` but also imports `.data` files and writes status text. Each
     * message overwrites the last, so the caller sees only the final one.
     */
    private boolean processImportFormPackageFileAndData(File cFileDirectory, String strFileName, MiscUtil.NCString cMessageData)
    {
        boolean bReturn = false;
        // Reset for each template. After the loop it reflects only the last template handled,
        // which decides whether supporting files are copied.
        boolean bImportTemplate = true;
        String strDstShortFileName;
        
        try
        {
            ArrayList<String> alFileNames = new ArrayList<String>();
            
            //extract all files from the package into the external cache directory
            ZipUtil cZipUtil = new ZipUtil();
            String strZipFileName = cFileDirectory.getPath() + File.separator + strFileName;
            cZipUtil.UnZipFile(strZipFileName, m_dirCacheExternal.getPath(), alFileNames);
            if (alFileNames == null || alFileNames.size() == 0)
            {
                if (cMessageData != null)
                {
                    // The same text is used when nothing was extracted and when a template copy
                    // fails.
                    cMessageData.m_strData = "Failed to Open file.";
                }
                bReturn = false;
            }
            else
            {
                String strTemplateFileName;
                String strDefinitionFileName;
                String templateUUID = "";
                int nPos;
                
                // install first form template files and importing info in many of them
                for (int i = 0; i < alFileNames.size(); i++)
                {
                    strTemplateFileName = alFileNames.get(i); 
                    if (isFormTemplateFile(strTemplateFileName))
                    {
                        //calculate the name of the definition file name
                        nPos = strTemplateFileName.lastIndexOf(".");
                        if (nPos != -1)
                        {
                            strDefinitionFileName = strTemplateFileName.substring(0, nPos);
                            strDefinitionFileName+= ".";
                            strDefinitionFileName+= EXT_FORM_DEFINITION_FILE;
                        }
                        else
                        {
                            strDefinitionFileName = strTemplateFileName;
                            strDefinitionFileName+= ".";
                            strDefinitionFileName+= EXT_FORM_DEFINITION_FILE;
                        }
                        
                        //check for corresponding definition file
                        int ii;
                        boolean bDefinitionFileFound = false;
                        for (ii = 0; ii < alFileNames.size(); ii++)
                        {
                            if (alFileNames.get(ii).compareToIgnoreCase(strDefinitionFileName) == 0)
                            {
                                bDefinitionFileFound = true;
                                break;
                            }
                        }
                        if (!bDefinitionFileFound)
                        {
                            continue;
                        }
                        
                        // install only form templates that are newer than already installed;
                        // create file object for the definition file
                        MiscUtil.NCString cData = new MiscUtil.NCString();
                        if (!FileUtil.readFile(strDefinitionFileName, cData))
                        {
                            continue;
                        }
                        
                        //parse data
                        FormTemplateInfo formTemplateInfo = new FormTemplateInfo();
                        formTemplateInfo.parseDefinitionFileData(cData.m_strData);
                        //check existing definition in db
                        String strDstImageShortFileName;
                        String strImageFileName;
                        strDstShortFileName = formTemplateInfo.getUUID();
                        strDstShortFileName+= ".";
                        strDstShortFileName+= EXT_FORM_TEMPLATE_FILE;
                        File destPackageFormTemplateFile = new File(m_dirForms, strDstShortFileName);
                        if (!isInsideFormsDirectory(destPackageFormTemplateFile))
                        {
                            continue;
                        }
                        FormTemplateInfo dbFormTemplateInfo = Forms2Go.g_db.readFormTemplateInfo(formTemplateInfo.getUUID());
                        bImportTemplate = true;
                        // A same-or-newer installed version doesn't skip the template here. The
                        // template still counts as handled, so its form data can still be
                        // imported.
                        if (dbFormTemplateInfo != null)
                        {
                            //compare version numbers before install; also check that the file still exists
                            if (dbFormTemplateInfo.getVersion().compareTo(formTemplateInfo.getVersion()) >= 0 && destPackageFormTemplateFile.exists())
                            {
                                //we have same or newer version
                                bImportTemplate = false;
                                //set appropriate message
                                if (cMessageData != null)
                                {
                                    cMessageData.m_strData = "Same or Newer form template is already installed.";
                                }
                            }
                        }
                        if (bImportTemplate)
                        {
                            //copy form template file to destination
                            if (!FileUtil.copyFile(strTemplateFileName, destPackageFormTemplateFile.getPath()))
                            {
                                //this is severe fail; the extracted files are still removed below
                                if (cMessageData != null)
                                {
                                    cMessageData.m_strData = "Failed to Open file.";
                                }
                                bReturn = false;
                                // Stops the template loop with `bReturn` false, so neither
                                // supporting files nor data are imported, but the cache cleanup
                                // below still runs.
                                break;
                            }
                            
                            //just update or create new form template info
                            formTemplateInfo.setFileName(strDstShortFileName);
                            formTemplateInfo.setOriginatedType(FormTemplateInfo.FORM_TEMPLATE_IMPORTED); //package origin
                            formTemplateInfo.setVisible(true);
                            if (dbFormTemplateInfo == null)
                            {
                                Forms2Go.g_db.insertFormTemplateInfo(formTemplateInfo);
                            }
                            else 
                            {
                                Forms2Go.g_db.updateFormTemplateInfo(formTemplateInfo);
                            }
                            
                            //copy image if exists
                            strImageFileName = FileUtil.changeFileExtension(strTemplateFileName, EXT_FORM_IMAGE_FILE);
                            if (FileUtil.fileExists(strImageFileName))
                            {
                                strDstImageShortFileName = formTemplateInfo.getUUID() + "." + EXT_FORM_IMAGE_FILE;
                                File destPackageImageFormTemplateFile = new File(m_dirForms, strDstImageShortFileName);
                                FileUtil.copyFile(strImageFileName, destPackageImageFormTemplateFile.getPath());
                            }
                            
                            //set appropriate message
                            if (cMessageData != null)
                            {
                                // Uses the display name and category parsed from the package
                                // definition; a later data import may replace this message.
                                cMessageData.m_strData = String.format("Successfuly imported\n'%s' form template\n(under '%s' category).", formTemplateInfo.getDisplayName(), formTemplateInfo.getCategory());
                            }
                        }

                        // Reached for both installed and already-present templates, so data import
                        // proceeds as long as any template with a definition was handled.
                        bReturn = true;
                        templateUUID = formTemplateInfo.getUUID();
                    } 
                }
                
                // also copy other supporting files, unless the installed template is the same or newer
                if (bReturn && bImportTemplate && templateUUID.length() > 0)
                {
                    for (int i = 0; i < alFileNames.size(); i++)
                    {
                        strTemplateFileName = alFileNames.get(i);
                        nPos = Math.max(strTemplateFileName.lastIndexOf("\\"), strTemplateFileName.lastIndexOf("/"));
                        String strShortTemplateFileName;
                        
                        if (nPos != -1)
                        {
                            strShortTemplateFileName = strTemplateFileName.substring(nPos + 1);
                        }
                        else
                        {
                            strShortTemplateFileName = strTemplateFileName;
                        }
                        
                        if ( strShortTemplateFileName.startsWith(templateUUID) )
                        {
                            strDstShortFileName = strShortTemplateFileName;
                            File destPackageFormOtherFile = new File(m_dirForms, strDstShortFileName);
                            FileUtil.copyFile(strTemplateFileName, destPackageFormOtherFile.getPath());
                        }   
                    }
                }
                
                // now importing data
                if (bReturn)
                {
                    // import all form data files
                    for (int i = 0; i < alFileNames.size(); i++)
                    {
                        String strDataFileName = alFileNames.get(i); 
                        if (isFormDataFile(strDataFileName))
                        {
                            // Each data file's result is ignored; only the message it sets reaches
                            // the caller.
                            importFormDataFile(strDataFileName, cMessageData);
                        }
                    }
                }
                
                //delete all extracted files from the cache
                if (alFileNames.size() > 0)
                {
                    for (int i = 0; i < alFileNames.size(); i++)
                    {
                        FileUtil.deleteFile(alFileNames.get(i));
                    }
                }
            }
            
        }
        catch (Exception e)
        {
        }
        
        return bReturn;
    }
    
    /**
     * Returns the database insert or update result, and false if parsing threw.
     */
    private boolean importFormDataFile(String strDataFileName, MiscUtil.NCString cMessageData)
    {
        boolean bReturn = false;
        
        try
        {
            FormData cFormData = new FormData();
            
            // parse data file
            cFormData.parseFormFile(strDataFileName);
            
            // A form without a UUID can't be matched or stored; only an error message is set.
            if (cFormData.getFormUUID() != null && cFormData.getFormUUID().length() > 0)
            {
                // check existing form in DB
                boolean bFound = Forms2Go.g_db.findClientFormData(cFormData.getFormUUID());
                // The form's UUID decides between insert and update, so re-importing the same form
                // replaces its stored data.
                if (!bFound)
                {
                    bReturn = Forms2Go.g_db.insertClientFormData(cFormData);
                }
                else 
                {
                    bReturn = Forms2Go.g_db.updateClientFormData(cFormData);
                }
                
                //set appropriate message
                if (cMessageData != null)
                {
                    // Set after the database call without checking its result.
                    cMessageData.m_strData = String.format("Successfuly imported\n'%s' form.", cFormData.getTitle());
                }
            }
            else 
            {
                //set appropriate message
                if (cMessageData != null)
                {
                    cMessageData.m_strData = "Error in form data.";
                }
            }
        }
        catch (Exception e)
        {
        }
        
        return bReturn;
    }
    
    private boolean processExportF2GXdata(FormData cFormData, File cFolder, String strF2GXFileName)
    {
        boolean bReturn = false;
        
        try
        {
            // Fixed names inside the archive, so every export stages files at the same cache paths
            // and overwrites the previous ones.
            final String F2GX_TEMPLATE_HTML_FILENAME = "formTemplate.html";
            final String F2GX_TEMPLATE_XML_FILENAME = "formTemplate.xml";
            final String F2GX_DATA_XML_FILENAME = "formData.data";
            
            ArrayList<String> alFileNames = new ArrayList<String>();
            
            // zip all files into .f2gx zip file
            String strZipFileName = cFolder.getPath() + File.separator + strF2GXFileName;
            
            // copy html into cache dir
            String htmlTemplateFileName = m_dirCacheExternal.getPath() + File.separator + F2GX_TEMPLATE_HTML_FILENAME;
            // The template HTML is copied from the installed `<UUID>.html` name found through the
            // database.
            FileUtil.copyFile(m_dirForms.getPath() + File.separator + getFormTemplateFileName(cFormData.getTemplateUUID()), htmlTemplateFileName);
            alFileNames.add(htmlTemplateFileName);
            
            // save xml definition into file and add to export
            String xmlTemplateFileName = m_dirCacheExternal.getPath() + File.separator + F2GX_TEMPLATE_XML_FILENAME;
            // The XML comes from the database row rendered by `toXmlString`, not from the
            // package's original definition file.
            FileUtil.saveDataIntoFile(xmlTemplateFileName, getTemplateXmlDefinition(cFormData).getBytes());
            alFileNames.add(xmlTemplateFileName);
            
            // save form data into file and add to export
            String dataXmlFileName = m_dirCacheExternal.getPath() + File.separator + F2GX_DATA_XML_FILENAME;
            FileUtil.saveDataIntoFile(dataXmlFileName, cFormData.getFullFormData().getBytes());
            alFileNames.add(dataXmlFileName);
            
            //pack the collected files into the .f2gx package
            ZipUtil cZipUtil = new ZipUtil();
            // The archive holds exactly the three staged files.
            cZipUtil.ZipFiles(alFileNames, strZipFileName);
            
            //delete files from cache
            for (int i = 0; i < alFileNames.size(); i++)
            {
                FileUtil.deleteFile(alFileNames.get(i));
            }
            
            //set true
            bReturn = true;
        }
        catch (Exception e)
        {
        }
        
        return bReturn;
    }
    
    private String performGetTemplateXmlDefinition(FormData cFormData)
    {
        String xmlData = "";
        
        try
        {
            //read form template info data from db
            FormTemplateInfo dbFormTemplateInfo = Forms2Go.g_db.readFormTemplateInfo(cFormData.getTemplateUUID());
            if (dbFormTemplateInfo != null)
            {
                // "" is returned when the template UUID has no database row, and that empty text
                // is what gets written into an export.
                xmlData = dbFormTemplateInfo.toXmlString();         
            }
        }
        catch (Exception e)
        {
        }
        
        return xmlData;
    }
    
    private void setCalendarBasedOnLocale()
    {
        try
        {
            // MM/DD/YY locales get the US calendar script; every other locale gets the EU one.
            boolean bUSAcalendar = TimeUtil.usesMMDDYYformat();
            String strSrcFileName;
            if (bUSAcalendar)
            {
                strSrcFileName = m_dirForms.getPath() + File.separator + "calendar_us.js";
            }
            else
            {
                strSrcFileName = m_dirForms.getPath() + File.separator + "calendar_eu.js";
            }
            // Copied over `calendar.js` on every `installForms` call, so a locale change takes
            // effect at the next install.
            String strDstFileName = m_dirForms.getPath() + File.separator + "calendar.js";
            FileUtil.copyFile(strSrcFileName, strDstFileName);
        }
        catch (Exception e)
        {
        }
    }
}
