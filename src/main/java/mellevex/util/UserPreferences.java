/*
 * Keeps one user's preference values. The values are stored in IMProperties in a per-user
 * preferences.cfg file, and the file prints the HTML rows of the preferences page. KNOWN_SETTINGS
 * is the single table of setting names, each with a default, a form field name and an optional
 * value for an absent field; the Select widgets, the constructor and form processing all read from
 * it. setPreference sets m_isChanged only when a value really differs, and save writes the file
 * only while that flag is set. When the file is missing, load imports values from legacy files
 * instead.
 */
package mellevex.util;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.DotcomToolbox;
import mellevex.jsputil.TabToolbox;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.Vector;

public class UserPreferences
{
    /**
     * Maps each setting name to its default value, the request parameter that carries it, and the
     * value stored when that parameter is absent. A TreeMap, so processForm visits settings in
     * alphabetical order.
     */
    public static TreeMap<String, SettingInfo> KNOWN_SETTINGS = new TreeMap<String, SettingInfo>();

    /**
     * Must stay above the Select fields: static initializers run in textual order, and getFormName
     * would throw for every name if this table were still empty.
     */
    static
    {
        // NOTE: Make sure that form names are different
        KNOWN_SETTINGS.put( "default_page", new SettingInfo( "Work List", "cUPDefaultPage", null ) );
        KNOWN_SETTINGS.put( "qv_thumbnail_size", new SettingInfo( "128x128", "cUPQVSize", null ) );
        KNOWN_SETTINGS.put( "burn_media_type", new SettingInfo( "CD", "cUPMediaType", null ) );
        KNOWN_SETTINGS.put( "burn_compression", new SettingInfo( "Uncompressed", "cUPCompression", null ) );
        // If a submitted form lacks cUPAddViewer, processFormElement stores "false" here rather
        // than keeping the default "true".
        KNOWN_SETTINGS.put( "burn_add_viewer", new SettingInfo( "true", "cUPAddViewer", "false" ) );
        KNOWN_SETTINGS.put( "burn_omit_sr", new SettingInfo( "false", "cUPOmitSr", "false" ) );
        KNOWN_SETTINGS.put( "webviewer_doubleclick_speed", new SettingInfo( "500", "cUPDoubleClick", null ) );
        KNOWN_SETTINGS.put( "webviewer_dynamic_help", new SettingInfo( "true", "cUPDynamicHelp", "false" ) );
        KNOWN_SETTINGS.put( "webviewer_reportarea_size", new SettingInfo( "30", "cUPReportArea", null ) );
        KNOWN_SETTINGS.put( "webviewer_show_scanned", new SettingInfo( "true", "cUPShowScanned", "false" ) );

    }

    public static Select SELECT_DEFAULT_PAGE = null;
    /**
     * Options come from the keys of TabToolbox.STARTPAGESMAP, sorted alphabetically, with each key
     * used as both value and label.
     */
    static
    {
        String keys[] = TabToolbox.STARTPAGESMAP.keySet().toArray( new String[ 0 ] );
        Arrays.sort( keys );
        Vector<Option> options = new Vector<Option>();
        for ( int i = 0; i < keys.length; i ++ )
            options.add( new Option( keys[ i ], keys[ i ] ) );

        SELECT_DEFAULT_PAGE = new Select( getFormName( "default_page" ),
                                          options.toArray( new Option[ 0 ] ) );
    }

    /**
     * Option values match the strings stored in qv_thumbnail_size, including its default "128x128"
     * and values imported from the legacy QuickView file.
     */
    public static Select SELECT_QV_THUMBNAIL = new Select( getFormName( "qv_thumbnail_size" ),
            new Option[]
            {
                new Option( "64x64", "64x64" ),
                new Option( "128x128", "128x128" ),
                new Option( "256x256", "256x256" ),
            });

    /**
     * Labels are localized through LocalizedMessage, but the option values stay fixed codes such
     * as "CD", which is the default of burn_media_type.
     */
    public static Select SELECT_MEDIA_TYPE = new Select( getFormName( "burn_media_type" ),
            new Option[]
            {
                new Option( "CD", LocalizedMessage.getSimpleMessage( "BURN_MEDIA_TYPE_CD" ), "up_mt_cd" ),
                new Option( "CF", LocalizedMessage.getSimpleMessage( "BURN_MEDIA_TYPE_CF" ), "up_mt_cf" ),
                new Option( "DVD", LocalizedMessage.getSimpleMessage( "BURN_MEDIA_TYPE_DVD" ), "up_mt_dvd" ),
                new Option( "DVD-RAM", LocalizedMessage.getSimpleMessage( "BURN_MEDIA_TYPE_DVDRAM" ), "up_mt_ram" ),
                new Option( "MMC", LocalizedMessage.getSimpleMessage( "BURN_MEDIA_TYPE_MMC" ), "up_mt_mmc" ),
                new Option( "SD", LocalizedMessage.getSimpleMessage( "BURN_MEDIA_TYPE_SD" ), "up_mt_sd" ),
                new Option( "USB", LocalizedMessage.getSimpleMessage( "BURN_MEDIA_TYPE_USB" ), "up_mt_usb" ),
            },
            "up_media_type",
            "onMediaTypeSelected( true )" );

    /**
     * "AsIs" and "Uncompressed" are also the two values checkAndConvertLegacy can derive when the
     * legacy file has no COMPRESSION field.
     */
    public static Select SELECT_MEDIA_COMPRESSION = new Select( getFormName( "burn_compression" ),
            new Option[]
            {
                new Option( "AsIs", LocalizedMessage.getSimpleMessage( "BURN_COMPRESSION_ASIS" ), "up_mc_asis", "color: GoldenRod;" ),
                new Option( "JPEG", LocalizedMessage.getSimpleMessage( "BURN_COMPRESSION_JPEG" ), "up_mc_jpeg" ),
                new Option( "JP2K", LocalizedMessage.getSimpleMessage( "BURN_COMPRESSION_JP2K" ), "up_mc_jp2k" ),
                new Option( "Uncompressed", LocalizedMessage.getSimpleMessage( "BURN_COMPRESSION_UNCOMPRESSED" ), "up_mc_uncomp" ),
            },
            "up_media_compression",
            "onMediaCompressionSelected()" );

    /**
     * Used only to build file paths under USERS_DATA.
     */
    String m_user;
    String m_preferencesFileName;
    /**
     * Holds a value for every known setting from construction on, so getPreference on a known name
     * does not throw.
     */
    IMProperties m_properties;
    /**
     * Dirty flag: set by setPreference on a real change, cleared by save.
     */
    boolean m_isChanged;

    /**
     * Trace text appended by setters, save and form processing; never cleared, exposed through
     * getDebug.
     */
    StringBuilder m_debug;

    static public void guiPrintJSInclude( IMSession imSession ) throws IOException
    {
        JSHelper.printJsInclude( imSession.out, "/pref/js/preferences.js" );
    }

	/**
	 * With a null form name the cell holds only a non-breaking space, so the row keeps its column
	 * layout without a save button.
	 */
	static void guiPrintSaveTD( IMSession imSession, String formName ) throws IOException
	{
		imSession.out.print( "<td align=\"right\" style=\"padding-right: 20;\">" );
		if ( formName == null )
		{
			imSession.out.print( "&nbsp;" );
		}
		else
		{
			// The button's script submits the form named formName through self.document, so the
			// name must match a form on the page.
			imSession.out.print( JSHelper.getJsButtonLink( imSession,
														   "self.document." + formName + ".submit();",
														   "saveButton",
														   0,
														   0,
														   LocalizedMessage.getSimpleMessage( "ALT_TEXT_SAVE" ) ) );
		}
		imSession.out.println( "</td>" );
	}
    /**
     * The title is HTML-encoded. The notification cell appears only when saveNotification is
     * non-null, and the save cell always ends the row.
     */
    public static void guiPrintPageHeaderRow( IMSession imSession, String pageTitle, String saveFormName, SaveNotification saveNotification ) throws IOException
    {
        imSession.out.println( "<tr>" );
        imSession.out.println( " <td class=\"BgShadow\" colspan=2><br>" );

        imSession.out.println( "  <TABLE border=0 width=\"100%\" cellspacing=0 cellpadding=0><tr>" );

        imSession.out.print( "<td><font size=4>&nbsp;&nbsp;" );
        imSession.out.print( Helper.htmlEncode( pageTitle ) );
        imSession.out.println( "</font></td>" );

        if ( saveNotification != null )
        {
            imSession.out.print( "<td>" );
            saveNotification.print( imSession.out );
            imSession.out.print( "</td>" );
        }

		guiPrintSaveTD( imSession, saveFormName );

        imSession.out.println( "  </tr></table>" );
        imSession.out.println( " <br></td>" );
        imSession.out.println( "</tr>" );
    }

    //***************************************************************
    public static void guiPrintPageFooterRow( IMSession imSession, String saveFormName ) throws IOException
    {
        imSession.out.println( "<tr>" );
        imSession.out.println( " <td class=\"BgShadow\" colspan=2><br>" );

        imSession.out.println( "  <TABLE border=0 width=\"100%\" cellspacing=0 cellpadding=0><tr>" );

		guiPrintSaveTD( imSession, saveFormName );

        imSession.out.println( "  </tr></table>" );
        imSession.out.println( " <br></td>" );
        imSession.out.println( "</tr>" );
    }

    //***************************************************************
    public static void guiPrintSectionHeaderRow(IMSession imSession, String sectionTitle ) throws IOException
    {
        imSession.out.println( "<tr>" );

        imSession.out.print( "  <td colspan=2 style=\"padding-left: 5;\"><b>" );
        imSession.out.print( sectionTitle );
        imSession.out.print( ":</b></td>" );

        imSession.out.println( "</tr>" );
    }

    //***************************************************************
    public static void guiPrintSettingRow( IMSession imSession,
                                           String settingName,
                                           Elem elem,
                                           String onChangeCallback ) throws IOException
    {
        // Wraps the single element so both overloads share one renderer.
        Elem[] elems = { elem };
        guiPrintSettingRow( imSession,
                            settingName,
                            elems,
                            onChangeCallback );
    }

    //***************************************************************
    public static void guiPrintSettingRow( IMSession imSession,
                                           String settingName,
                                           Elem[] elems,
                                           String onChangeCallback ) throws IOException
    {
        // Label cell at 35% width, then one cell into which every element prints itself with the
        // same onChange callback.
        imSession.out.println( "<tr>" );
        imSession.out.print( " <td class=\"BgMedDark\" style=\"white-space: nowrap; padding-left: 15;\" width=\"35%\">" );
        imSession.out.print( settingName );
        imSession.out.println( " </td>" );
        imSession.out.println( " <td align=\"left\" class=\"BgContrast\" style=\"white-space: nowrap; padding-left: 15;\">" );
        for ( int i = 0; i < elems.length; i ++ )
            elems[ i ].print( imSession.out, onChangeCallback );
        imSession.out.println( "</td>" );
        imSession.out.println( "</tr>" );
    }

    //***************************************************************
    public static String getDefaultValue( String pref )
    {
        // Unknown names throw instead of returning null. For example,
        // getDefaultValue("burn_omit_sr") returns "false".
        SettingInfo info = KNOWN_SETTINGS.get( pref );
        if ( info == null )
            throw new IllegalArgumentException( "Unrecognized preference: " + pref );
        return info.m_defaultValue;
    }

    //***************************************************************
    public static String getFormName( String pref )
    {
        // For example, getFormName("webviewer_reportarea_size") returns "cUPReportArea".
        SettingInfo info = KNOWN_SETTINGS.get( pref );
        if ( info == null )
            throw new IllegalArgumentException( "Unrecognized preference: " + pref );
        return info.m_formName;
    }

    //***************************************************************
    public UserPreferences( String user )
    {
        // Builds USERS_DATA/<user>/preferences.cfg without reading it; call load to get stored
        // values.
        m_user = user;
        m_preferencesFileName = IMEnvBase.getEnv( "USERS_DATA" )
            + "/" + m_user + "/preferences.cfg";

        m_properties = new IMProperties();
        for ( String pref : KNOWN_SETTINGS.keySet() )
        {
            String defaultValue = KNOWN_SETTINGS.get( pref ).m_defaultValue;
            m_properties.setProperty( pref, defaultValue );
        }
        // Filling in defaults does not count as a change, so save on a fresh object writes
        // nothing.
        m_isChanged = false;

        m_debug = new StringBuilder();
    }

    //***************************************************************
    public String getDebug()
    {
        return m_debug.toString();
    }

    //***************************************************************
    void checkAndConvertLegacy()
    {
        // Each of the three imports has its own try block, so a failure in one does not stop the
        // others. The QuickView import saves its change; the default page import saves its own and
        // the burn settings' changes before it removes default_page from the legacy file.
        try
        {
            // Import QuickView properties
            File quickViewFile = new File( IMEnvBase.getEnv( "USERS_DATA" ) + "/" + m_user + "/quickview.rec" );
            if ( quickViewFile.exists() )
            {
                IMProperties legacyQVProperties = new IMProperties();
                legacyQVProperties.recRead( quickViewFile.getAbsolutePath() );
                // The legacy thumbnail size is stored under key "cSet". If it is absent, the
                // preference keeps its current value.
                String thumbnailSize = legacyQVProperties.getProperty( "cSet" );
                if ( thumbnailSize != null )
                    setPreference( "qv_thumbnail_size",  thumbnailSize );
                // The legacy file is deleted before save, so a save failure still leaves it
                // removed.
                quickViewFile.delete();
                DotcomToolbox.proliferateFile( IMEnvBase.getEnv( "USERS_DATA" ) + "/" + m_user + "/quickview.rec" );
                save();
            }
        }
        catch ( Throwable t )
        {
            // Legacy conversion failures are ignored
        }

        // Copy default burn settings
        try
        {
            IMProperties legacyDCMMKDIRProperties = new IMProperties();
            // If this read throws, none of the three burn settings below are set and the defaults
            // remain.
            legacyDCMMKDIRProperties.recRead( IMEnvBase.getEnv( "CD_VAR" ) + "/dcmmkdir.cfg" );
            setPreference( "burn_add_viewer", legacyDCMMKDIRProperties.getProperty( "ADDVIEWER_CHECKED", "true" ) );
            setPreference( "burn_omit_sr", legacyDCMMKDIRProperties.getProperty( "OMITSR_CHECKED", "false" ) );
            setPreference( "burn_media_type", legacyDCMMKDIRProperties.getProperty( "MEDIA_TYPE", "CD" ) );

            String compression = legacyDCMMKDIRProperties.getProperty( "COMPRESSION" );
            // For example, with no COMPRESSION and no UNCOMPRESS_CHECKED, the fallback "true"
            // yields "Uncompressed"; UNCOMPRESS_CHECKED=false yields "AsIs".
            if ( compression == null )
            {
                // Without a "COMPRESSION" field, derive the compression from "UNCOMPRESS_CHECKED"
                if ( "true".equals( legacyDCMMKDIRProperties.getProperty( "UNCOMPRESS_CHECKED", "true" ) ) )
                    compression = "Uncompressed";
                else
                    compression = "AsIs";
            }
            setPreference( "burn_compression", compression );
        }
        catch ( Throwable t )
        {
            // Legacy conversion failures are ignored
        }

        // Copy default page from user settings to preferences
        try
        {
            IMProperties legacySettings = new IMProperties();
            String legacySettingsFilename = IMEnvBase.getEnv( "USERS_DATA" ) + "/" + m_user + "/settings.cfg";
            legacySettings.recRead( legacySettingsFilename );
            // The fallback "Work List" equals the default, so a legacy file without default_page
            // causes no change.
            setPreference( "default_page", legacySettings.getProperty( "default_page", "Work List" ) );
            save();
            // default_page is removed from settings.cfg after it is saved, so the old file stops
            // carrying it.
            legacySettings.remove( "default_page" );
            // Rewrites settings.cfg with the remaining legacy keys.
            legacySettings.recWrite( legacySettingsFilename );
        }
        catch ( Throwable t )
        {
            // Legacy conversion failures are ignored
        }
    }

    //***************************************************************
    public void load()
    {
        // Without a preferences file, values come from defaults plus legacy imports. If those
        // imports change nothing, save writes no file and the import runs again on the next load.
        if ( !new File( m_preferencesFileName ).exists() )
        {
            checkAndConvertLegacy();
            return;
        }

        // Reads the stored values into properties already filled with defaults.
        m_properties.recRead( m_preferencesFileName );
    }

    //***************************************************************
    public void save()
    {
        // Skips the write when no setPreference call changed a value since construction or the
        // last save.
        if ( !m_isChanged )
        {
            m_debug.append( " NOT CHANGED\n" );
            return;
        }
        m_debug.append( " SAVING " + m_preferencesFileName + "\n" );

        m_properties.recWrite( m_preferencesFileName );
        // Runs after each successful write of the file.
        DotcomToolbox.proliferateFile( m_preferencesFileName );

        // Cleared only after both calls return, so if either throws, the next save retries.
        m_isChanged = false;
    }

    //***************************************************************
    public String getPreference( String pref )
    {
        // Throws for any name with no stored value, which covers names outside KNOWN_SETTINGS
        // unless the file supplied them.
        String value = m_properties.getProperty( pref );
        if ( value == null )
            throw new IllegalArgumentException( "Unrecognized preference: " + pref );

        return value;
    }

    //***************************************************************
    public void setPreference( String pref, String value )
    {
        // Logged before the null check, so a rejected null still shows in the debug trace.
        m_debug.append( "Setting [" + pref + "] to [" + value + "]\n" );
        if ( value == null )
            throw new NullPointerException( "Null value was provided for " + pref + " preference" );

        // setProperty returns the previous value, or null for a name not stored before.
        String formerValue = (String)m_properties.setProperty( pref, value );

        m_debug.append( "Previous value of  [" + pref + "] was [" + formerValue + "]\n" );

        // OR-assignment keeps the flag true until save. For example, setting "CD" when the value
        // is already "CD" leaves the flag as it was.
        m_isChanged |= !value.equals( formerValue );
        m_debug.append( "is changed: " + m_isChanged + " \n" );
    }

    //***************************************************************
    void processFormElement( IMSession imSession, String pref )
    {
        m_debug.append( "Process Form Element " + pref );
        SettingInfo info = KNOWN_SETTINGS.get( pref );
        if ( info == null )
            throw new IllegalArgumentException( "Unrecognized preference: " + pref );

        String formName = info.m_formName;

        m_debug.append( "  Checking " + pref + " [" + formName + "]\n" );

        // The parameter is looked up by form name, not setting name. For example, burn_omit_sr
        // reads "cUPOmitSr".
        String value = imSession.request.getParameter( formName );
        m_debug.append( "  New value for " + pref + " [" + formName + "] : [" + value + "]\n" );
        // An absent parameter falls back to m_formNull when one is defined. For example, a missing
        // cUPOmitSr stores "false", while a missing cUPQVSize leaves qv_thumbnail_size unchanged.
        if ( value != null )
            setPreference( pref, value );
        else if ( info.m_formNull != null )
            setPreference( pref, info.m_formNull );
        m_debug.append( "\n" );
    }

    //***************************************************************
    public boolean processForm( IMSession imSession )
    {
        // Applies every known setting from the request but does not save; callers must call save.
        // Always returns true.
        for ( String pref : KNOWN_SETTINGS.keySet() )
            processFormElement( imSession, pref );

        return true;
    }

    //***************************************************************
    public boolean processForm( IMSession imSession, String[] prefs )
    {
        // Each name goes through processFormElement, so an unknown name throws
        // IllegalArgumentException after the earlier names were already applied.
        for (int i = 0; i < prefs.length; i ++ )
            processFormElement( imSession, prefs[ i ] );

        return true;
    }
}
