/*
 * Shows the user's saved forms as an HTML page inside a WebView, grouped under header rows by
 * title, date or category. show() loads the stored sort key and direction, reads the sorted list
 * from the database into m_vListItems, inserts the list markup into an HTML template read from
 * assets, and loads the page with the forms directory as base URL. A change of sort key or order
 * repeats the read and render steps and then stores the new settings. Each thumbnail link carries
 * the item's index in m_vListItems, so a click is resolved against the same list that produced the
 * page, and every rebuild replaces the list and the page together.
 */
package com.eltedor.ftg;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class SavedFormsView_New extends WebView {
    // CONSTANTS
    final private int SORT_BY_TITLE = 0;
    final private int SORT_BY_DATE = 1;
    final private int SORT_BY_CATEGORY = 2;

    /**
     * Asset file holding the page template. It must contain the start and end markers below, and
     * their whole span is replaced by the generated list.
     */
    final private String SAVED_FORMS_LIST_FILENAME = "saved_forms_list.htm";

    /**
     * The marker pair forms an HTML comment inside the template, so the template still renders as
     * a page when no list is inserted.
     */
    final private String FORMS_DATA_START = "<!-- F2G_forms_list --";
    final private String FORMS_DATA_END = "-- F2G_forms_list -->";

    final private String NEW_LINE = "\n";

    final private String F2G_LOAD_PROTOCOL = "F2G_load://";
    final private String F2G_LOAD_SEPARATOR = "#";

    // PRIVATE DATA
    private Vector<FormData> m_vListItems;
    /**
     * Current sort key and direction. They are loaded from preferences on each show() and saved
     * after every change.
     */
    private int m_nSortBy;
    private boolean m_bSortDescending;


    /**
     * Preferences file and keys that keep the sort choice from one session to the next.
     */
    private static final String SF_INTERNAL_PREFS_NAME = "Saved_Forms_View_Prefs";
    private static final String SF_INTERNAL_SORT_BY = "sf_internal_sort_by";
    private static final String SF_INTERNAL_SORT_DESCEND = "sf_internal_sort_descend";

    // ---------------------------------------------------------------------------------------------
    public SavedFormsView_New(Context context) {
        // This constructor leaves the sort fields at their Java defaults, which equal title
        // ascending; show() overwrites them from preferences in any case.
        super(context);
        initView(context);
    }

    // ---------------------------------------------------------------------------------------------
    public SavedFormsView_New(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

        // These defaults match the fallback values that loadSettings uses when nothing has been
        // stored yet.
        m_nSortBy = SORT_BY_TITLE;
        m_bSortDescending = false;
    }

    // ---------------------------------------------------------------------------------------------
    // PUBLIC METHODS
    // ---------------------------------------------------------------------------------------------

    public void show() {
        try {
            // Any exception thrown by the build is swallowed here, so the caller gets no error.
            processBuildView();
        } catch (Exception e) {
            // TODO: handle exception
        }
    }


    // ---------------------------------------------------------------------------------------------
    public void changeSorting(int nMenuItemId) {
        // Takes a menu item id, not a sort constant; ids other than the three sort menu items are
        // treated as sort by title.
        processChangeSorting(nMenuItemId);
    }


    // ---------------------------------------------------------------------------------------------
    public void changeSortOrder() {
        // Flips between ascending and descending for the current key, then re-reads, re-renders
        // and saves.
        processChangeSortOrder();
    }


    // ---------------------------------------------------------------------------------------------
    // PRIVATE METHODS
    // ---------------------------------------------------------------------------------------------

    private void initView(Context context) {
        // Routes link clicks to the inner handler, which turns F2G_load links into form openings
        // instead of page loads.
        setWebViewClient(new WebViewEventsHandler());

        // Large screens get no pinch zoom. Other screens get pinch zoom but no on-screen zoom
        // buttons.
        if (MiscUtil.isLargeScreenDevice()) {
            getSettings().setBuiltInZoomControls(false);
        } else {
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
        }
    }


    // ---------------------------------------------------------------------------------------------
    private void processBuildView() {
        // load settings
        loadSettings();

        // read data
        readData();

        // show data
        String strHtmlText = generateFormsListHTML();
        // The order matters: the loaded settings choose the query in readData, and
        // generateFormsListHTML reads the m_vListItems that readData has just filled.
        showHtmlText(strHtmlText);
    }

    // ---------------------------------------------------------------------------------------------
    private void clearWebView() {
        // show empty page
        String strHtmlText = "<html><body></body></html>";
        showHtmlText(strHtmlText);
    }


    // ---------------------------------------------------------------------------------------------
    private void readData() {
        try {
            // Each branch replaces m_vListItems with a freshly queried list and inserts header
            // items, built with an empty form UUID, where a group starts.
            switch (m_nSortBy) {
                case SORT_BY_TITLE:
                    // read form data
                    m_vListItems = Forms2Go.g_db.readClientFormDataListByTitle(m_bSortDescending);

                    // insert sort category header
                    FormData categoryInfo = new FormData();
                    // Sorting by title gets a single header at the top, whose label comes from a
                    // string resource.
                    categoryInfo.setTitle(Forms2Go.g_cActivity.getResourceString(R.string.STR_CATEGORY_TITLES));
                    categoryInfo.setFormUUID("");
                    m_vListItems.add(0, categoryInfo);
                    break;

                case SORT_BY_DATE:
                    // read form data
                    m_vListItems = Forms2Go.g_db.readClientFormDataListByDate(m_bSortDescending);

                    // insert grouping value
                    String strGroupDate = "";
                    // The loop inserts into the list it walks. When a header goes in at i, the
                    // displaced form moves to i+1 and is visited next; its date now equals
                    // strGroupDate, so it gets no second header. Forms dated D1, D1, D2 become D1
                    // header, form, form, D2 header, form.
                    for (int i = 0; i < m_vListItems.size(); i++) {
                        FormData formData = m_vListItems.get(i);
                        String strFormDate;
                        // A form is grouped by its modification date when one is set (non-null and
                        // not the epoch instant), otherwise by its creation date.
                        if (TimeUtil.isDateSet(formData.getDateModified())) {
                            strFormDate = TimeUtil.getDateAsShortDateString(formData.getDateModified());
                        } else {
                            strFormDate = TimeUtil.getDateAsShortDateString(formData.getDateCreated());
                        }

                        // Formatted day strings are compared, so forms saved at different times on
                        // the same day share one header.
                        if (!strFormDate.equalsIgnoreCase(strGroupDate)) {
                            // add new grouping value
                            FormData groupInfo = new FormData();
                            groupInfo.setTitle(strFormDate);
                            groupInfo.setFormUUID("");
                            m_vListItems.add(i, groupInfo);

                            // move after new grouping value
                            strGroupDate = strFormDate;
                        }
                    }
                    break;

                case SORT_BY_CATEGORY:
                    // read form data
                    ArrayList<String> alCategories = new ArrayList<String>();
                    // The loop below reads alCategories as holding, at each index, the category of
                    // the form at that same index in m_vListItems.
                    m_vListItems = Forms2Go.g_db.readClientFormDataListByCategory(alCategories, m_bSortDescending);

                    // insert grouping value
                    String strGroupCategory = "";
                    // Bounded by the shorter of the two lists, so a size mismatch cannot index
                    // past the end of either one.
                    for (int i = 0; i < Math.min(m_vListItems.size(), alCategories.size()); i++) {
                        String strCategory = alCategories.get(i);

                        if (!strCategory.equalsIgnoreCase(strGroupCategory)) {
                            // add new grouping value
                            FormData groupInfo = new FormData();
                            groupInfo.setTitle(strCategory);
                            groupInfo.setFormUUID("");
                            m_vListItems.add(i, groupInfo);
                            // Inserting the same name into alCategories keeps both lists aligned.
                            // The form displaced to i+1 is then compared with its own category,
                            // which equals strGroupCategory, so no duplicate header is added.
                            alCategories.add(i, strCategory);

                            // move after new grouping value
                            strGroupCategory = strCategory;
                        }
                    }
                    break;

                default:
                    // An unknown sort key leaves m_vListItems as it was.
                    break;
            }
        } catch (Exception e) {
            // TODO: handle exception
        }
    }

    // ---------------------------------------------------------------------------------------------
    private void showHtmlText(String strHtmlText) {
        String strWebEncoding = "";

        // With the forms directory as base URL, the bare image file names in the generated page
        // resolve to files in that directory.
        loadDataWithBaseURL(findBaseUrlString(), 	// base URL
                strHtmlText,
                "text/html",
                strWebEncoding,
                null);						// no history
        getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
    }


    // ---------------------------------------------------------------------------------------------
    private String findBaseUrlString() 	{
        String strBaseUrl = null;
        try {
            // Gives the forms directory as a file URL. If the conversion throws, the result stays
            // null and the page loads with no base URL.
            strBaseUrl = Forms2Go.g_cFormsManager.m_dirForms.toURL().toString();
        } catch (Exception e) {
            // TODO: handle exception
        }

        return strBaseUrl;
    }

    // ---------------------------------------------------------------------------------------------
    private String generateFormsListHTML() {
        String strHtmlText = "";
        try {
            // get HTML template structure from assets dir
            MiscUtil.NCString cData = new MiscUtil.NCString();
            // If the asset cannot be read, the page text is an empty string and the view shows a
            // blank page.
            if (!FileUtil.readAssetsFile(Forms2Go.g_cActivity, "", SAVED_FORMS_LIST_FILENAME, cData)) {
                // unable to read - empty list
                strHtmlText = "";
            } else {
                // insert forms data between HTML templates
                strHtmlText = insertDataIntoFormsList(cData.m_strData);
            }
        } catch (Exception e) {
            // TODO: handle exception
        }

        return strHtmlText;
    }


    // ---------------------------------------------------------------------------------------------
    private String insertDataIntoFormsList(String strAssetsHTML) {
        String strHtmlText = "";
        try {
            // insert template data
            StringBuilder sbHtmlText = new StringBuilder(strAssetsHTML);
            StringBuilder sbFormsData = new StringBuilder();
            int categoryIndex = 0;

            FormData cFormData;
            int pos;

            // Writes, for each header, a category div followed by an opening row div, and for each
            // form a block div. Each row stays open until the next header or the last item closes
            // it.
            for (int i = 0; i < m_vListItems.size(); i++) {
                cFormData = m_vListItems.get(i);
                if (cFormData != null) {
                    // category
                    if (cFormData.getFormUUID() == "") {
                        // close previous block
                        if (categoryIndex > 0) {
                            sbFormsData.append("</div>");
                        }

                        sbFormsData.append("<div class=\"category\">"); // <div class="category">
                        sbFormsData.append(HtmlUtil.escapeHtml(cFormData.getTitle())); // category placeholder
                        sbFormsData.append("<div class=\"divider_horiz\"></div>"); // <div class="divider_horiz"></div>
                        sbFormsData.append("</div>"); // </div>
                        sbFormsData.append(NEW_LINE);

                        sbFormsData.append("<div class=\"row\">"); // <div class="row">
                        sbFormsData.append(NEW_LINE);

                        categoryIndex++;
                    }
                    // template entry
                    else {
                        sbFormsData.append("<div class=\"block\">"); // <div class="block">

                        sbFormsData.append("<div class=\"thumbnail_img\">"); // <div class="thumbnail_img">
                        sbFormsData.append("<a href=\""); // <a href="
                        sbFormsData.append(F2G_LOAD_PROTOCOL); // protocol
                        sbFormsData.append(F2G_LOAD_SEPARATOR); // separator
                        // The link carries the item's position in m_vListItems, not its UUID, so
                        // openForm must look it up in the same list that built this page.
                        sbFormsData.append(Integer.toString(i));
                        sbFormsData.append("\">"); // ">
                        sbFormsData.append("<img class=\"img_portrait\" src=\""); // <img class="img_portrait" src="
                        // Uses the template's own image when its file exists in the forms
                        // directory, otherwise the default picture.
                        String shortImageFileName = findTemplateImageShortFileName(cFormData.getTemplateUUID());
                        if ( (shortImageFileName != null) && (shortImageFileName.length() > 0) ) {
                            sbFormsData.append(shortImageFileName); // image file name
                        } else {
                            sbFormsData.append("default_template.png");
                        }
                        sbFormsData.append("\" alt=\"\">"); // " alt="">
                        sbFormsData.append("</a>"); // </a>
                        sbFormsData.append("</div>"); // </div>

                        sbFormsData.append("<div class=\"label\">");
                        // Breaks the label before a parenthesized suffix, e.g. "Invoice (draft)"
                        // shows "Invoice" above " (draft)". Each part is escaped separately.
                        pos = cFormData.getTitle().indexOf(" (");
                        if (pos != -1) {
                            // insert line break before the parenthesized part of the title
                            sbFormsData.append(HtmlUtil.escapeHtml(cFormData.getTitle().substring(0, pos)));
                            sbFormsData.append("<br>");
                            sbFormsData.append(HtmlUtil.escapeHtml(cFormData.getTitle().substring(pos)));
                        } else {
                            sbFormsData.append(HtmlUtil.escapeHtml(cFormData.getTitle()));
                        }
                        sbFormsData.append("</div>");

                        sbFormsData.append("</div>"); // </div>

                        // close category block
                        if (i == m_vListItems.size()-1) {
                            sbFormsData.append("</div>");
                        }
                    }
                }
            }

            // replace marker block with list data
            pos = sbHtmlText.indexOf(FORMS_DATA_START);
            if (pos != -1) {
                int posEnd = sbHtmlText.indexOf(FORMS_DATA_END, pos);
                if (posEnd != -1) {
                    sbHtmlText.replace(pos, posEnd+FORMS_DATA_END.length(), sbFormsData.toString());
                }
            }

            strHtmlText = sbHtmlText.toString();
        } catch (Exception e) {
            // TODO: handle exception
        }

        return strHtmlText;
    }

    // ---------------------------------------------------------------------------------------------
    private String findTemplateImageShortFileName(String strTemplateUUID) {
        String shortImageFileName = null;
        try {
            // The short name is the template UUID, a dot and the form image extension; it is
            // looked up under the forms directory.
            shortImageFileName = strTemplateUUID+"."+FormsManager.EXT_FORM_IMAGE_FILE;

            // IF IMAGE FILE EXISTS - add file, otherwise keep it blank
            String fullImageFileName = Forms2Go.g_cFormsManager.m_dirForms.getPath()+File.separator + shortImageFileName;

            // An empty result makes insertDataIntoFormsList use default_template.png instead.
            if (!FileUtil.fileExists(fullImageFileName)) {
                shortImageFileName = "";
            }
        }
        catch (Exception ex) {
            // TODO: handle exception
        }

        return shortImageFileName;
    }


    // ---------------------------------------------------------------------------------------------
    private void openForm(String strID) {
        try {
            // The id is the list index taken from the clicked link. Text that is not a number, or
            // an index out of range, throws and the click is ignored.
            int nID = Integer.parseInt(strID);

            FormData cFormData = m_vListItems.get(nID);
            // Header rows carry no form, so only real form items are opened.
            if (cFormData != null && cFormData.getFormUUID() != "") {
                // open saved form
                Forms2Go.g_cActivity.processCommand_openSavedForm(cFormData);
            }
        } catch (Exception e) {
            // TODO: handle exception
        }
    }


    // ---------------------------------------------------------------------------------------------
    private void processChangeSorting(int nMenuItemId) {
        try {
            // PARSE SORTING MENU ITEM
            int nSortBy_New = SORT_BY_TITLE;
            if (nMenuItemId == R.id.menu_sort_by_title) {
                nSortBy_New = SORT_BY_TITLE;
            }
            else if (nMenuItemId == R.id.menu_sort_by_date) {
                nSortBy_New = SORT_BY_DATE;
            }
            else if (nMenuItemId == R.id.menu_sort_by_category) {
                nSortBy_New = SORT_BY_CATEGORY;
            }

            // Choosing the key that is already active does nothing: no re-read, no re-render and
            // no save.
            if (nSortBy_New != m_nSortBy) {
                // Must be set before readData, which picks its query from m_nSortBy.
                m_nSortBy = nSortBy_New;
                // read data
                readData();

                // rebuild HTML
                String strHtmlText = generateFormsListHTML();
                showHtmlText(strHtmlText);

                // save settings
                saveSettings();
            }
        } catch (Exception e) {
            // TODO: handle exception
        }
    }


    // ---------------------------------------------------------------------------------------------
    private void processChangeSortOrder() {
        try {
            // toggle order
            m_bSortDescending = !m_bSortDescending;

            // read data
            readData();

            // rebuild HTML
            String strHtmlText = generateFormsListHTML();
            showHtmlText(strHtmlText);

            // save settings
            saveSettings();
        } catch (Exception e) {
            // TODO: handle exception
        }
    }


    // ---------------------------------------------------------------------------------------------
    private void loadSettings() {
        try {
            SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(SF_INTERNAL_PREFS_NAME, Context.MODE_PRIVATE);
            // When nothing has been stored, the view sorts by title in ascending order.
            m_nSortBy = prefs.getInt(SF_INTERNAL_SORT_BY, SORT_BY_TITLE);
            m_bSortDescending = prefs.getBoolean(SF_INTERNAL_SORT_DESCEND, false);
        } catch (Exception e) {
            // TODO: handle exception
        }
    }


    // ---------------------------------------------------------------------------------------------
    private void saveSettings() {
        try {
            SharedPreferences prefs = Forms2Go.g_cActivity.getSharedPreferences(SF_INTERNAL_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editorPrefs = prefs.edit();
            editorPrefs.putInt(SF_INTERNAL_SORT_BY, m_nSortBy);
            editorPrefs.putBoolean(SF_INTERNAL_SORT_DESCEND, m_bSortDescending);
            // commit writes the preferences synchronously on the calling thread.
            editorPrefs.commit();
        } catch (Exception e) {
            // TODO: handle exception
        }
    }

    // ---------------------------------------------------------------------------------------------
    // M Y    W E B V I E W    C L I E N T
    // ---------------------------------------------------------------------------------------------
    private class WebViewEventsHandler extends WebViewClient {

        // -----------------------------------------------------------------------------------------
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL is consumed here, so the WebView itself never navigates away from the list
            // page.
            boolean bResult = true;

            // FIND F2G_LOAD PROTOCOL
            int pos = url.indexOf(F2G_LOAD_PROTOCOL);
            if (pos != -1) {
                pos = url.indexOf(F2G_LOAD_SEPARATOR, pos+F2G_LOAD_PROTOCOL.length());
                if (pos != -1) {
                    // LIST ITEM INDEX
                    openForm(url.substring(pos+F2G_LOAD_SEPARATOR.length() ));
                }

                // when we are done processing - don't let the WebView load the URL
                bResult = true;
            }
            return bResult;
        }

        // -----------------------------------------------------------------------------------------
        @Override
        public void onPageFinished(WebView view, String url) {
        }


        // -----------------------------------------------------------------------------------------
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }
}
