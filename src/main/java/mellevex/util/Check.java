package mellevex.util;

import mellevex.imsession.IMSession;
import mellevex.imtables.WorklistResult;

import java.io.File;

/**
 * Holds a requested study and the key offered with it, and decides whether the current session may
 * read that study.
 */
public class Check
{
    public static final boolean PREFER_ACCESS_OVER_KEYS = true;

    String m_study;
    String m_key;

    //***************************************************************
    /* The method returns null if rights are ok.
     *
     * The method returns an error message in case of problem.
     */
    public static String checkRights( IMSession imSession, boolean allowTeaching, boolean allowReporting )
    {
        boolean canOpen = imSession.hasRight( "O" );
        boolean canTeach = imSession.hasRight( "T" );
        boolean canReport = imSession.hasRight( "R" );

        // Access is refused only when no route applies: the "O" right always opens, while "T" and
        // "R" count only when the caller allows teaching or reporting.
        if (!canOpen
                && !( allowTeaching && canTeach )
                && !( allowReporting && canReport ) )
            return "The user has no right to open studies.";

        return null;
    }

    //***************************************************************
    public Check( String study, String key )
    {
        m_study = study;
        m_key = key;
    }

    //***************************************************************
    public String getStudy()
    {
        return m_study;
    }

    //***************************************************************
    public String getKey()
    {
        return m_key;
    }

    //***************************************************************
    /* returns null if access is allowed or an error String */
    public String hasAccess( IMSession imSession, WorklistResult wrk, boolean tolerateAbsentStudy )
    {
        String studyPath = RepositoryHandler.getLocation( RepositoryHandler.DATA, m_study ) ;
        // A missing study is an error unless the caller tolerates absent studies, in which case
        // null is returned and does not mean the study exists.
        if ( studyPath == null || !new File( studyPath ).exists() )
        {
            if ( !tolerateAbsentStudy )
                return "A nonexisting study (" + m_study + ") has been requested.";

            return null;
        }

        // An accession in the user's worklist grants access before any key check, and clears m_key
        // so getKey returns null afterwards.
        if ( wrk.isInAccessList( m_study ) )
        {
            // permission to read this study is granted by an accession # in user's Worklist,
            // regardless of the key; the key is dropped
            m_key = null;
            return null;
        }

        // perhaps we have a study key and a sid to support access?

        if ( m_key != null
                && IMKey.checkStudyKey( m_study,
                                        imSession._sid,
                                        m_key ) )
        {
            return null;
        }

        // neither accession nor key grants access
        return "A study (" + m_study + ") has been requested to which the user has no right to read.";
    }

}
